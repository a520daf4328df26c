/*
 * One latitude/longitude vertex or centre of an airspace zone.
 */
package pl.allarix.airspace

data class AirspacePoint(
    val latitude: Double,
    val longitude: Double,
)
