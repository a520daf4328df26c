/*
 * One airspace zone read from an OpenAir file: class, name, vertical limits, shape, bounding box
 * and category.
 */
package pl.allarix.airspace

data class AirspaceZone(
    val airspaceClass: String,
    val name: String,
    val lowerLimit: AirspaceAltitudeLimit,
    val upperLimit: AirspaceAltitudeLimit,
    val geometry: AirspaceGeometry,
    val bounds: AirspaceBounds,
    val category: AirspaceCategory,
)
