/*
 * Outcome of checking altitude against airspace: status, display text and an optional ceiling in
 * metres MSL.
 */
package pl.allarix.airspace

/**
 * By default the data counts as available and no ceiling is given.
 */
data class AirspaceEvaluation(
    val status: AirspaceAltitudeStatus,
    val title: String,
    val range: String,
    val ceilingMetersMsl: Double? = null,
    val ceilingIsApproximate: Boolean = false,
    val dataAvailable: Boolean = true,
)
