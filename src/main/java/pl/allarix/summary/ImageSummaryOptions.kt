/*
 * Settings for an image summary: visibility, map type, line colour and width in dp.
 */
package pl.allarix.summary

data class ImageSummaryOptions(
    val showSummary: Boolean,
    val mapType: SummaryMapType,
    val lineColor: Int,
    val lineWidthDp: Int
)
