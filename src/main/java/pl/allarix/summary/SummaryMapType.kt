/*
 * Map background choices for a summary, each paired with a Polish text label.
 */
package pl.allarix.summary

enum class SummaryMapType(val label: String) {
    MAP("Mapa"),
    SATELLITE("Zdjęcie satelitarne"),
}
