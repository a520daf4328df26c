/*
 * Pairs a limit's source text and reference with an optional height in metres.
 */
package pl.allarix.airspace

data class AirspaceAltitudeLimit(
    val original: String,
    val reference: AirspaceAltitudeReference,
    val valueMeters: Double? = null,
)
