/*
 * Lower, ideal and upper heights above the field at one along-track distance.
 */
package pl.allarix.calculations

data class ApproachHeightRange(
    val lowerMeters: Double,
    val idealMeters: Double,
    val upperMeters: Double,
)
