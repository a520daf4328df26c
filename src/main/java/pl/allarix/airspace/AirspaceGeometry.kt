/*
 * Shape of an airspace zone: a circle around a centre or a closed polygon.
 */
package pl.allarix.airspace

sealed class AirspaceGeometry {
    data class Circle(val center: AirspacePoint, val radiusMeters: Double) : AirspaceGeometry()

    data class Polygon(val points: List<AirspacePoint>) : AirspaceGeometry()
}
