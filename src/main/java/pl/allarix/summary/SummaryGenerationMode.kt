/*
 * Selects whether a flight summary is produced as an image or a video.
 */
package pl.allarix.summary

enum class SummaryGenerationMode {
    IMAGE,
    VIDEO,
}
