/*
 * Latitude/longitude box used for point-in-box tests.
 */
package pl.allarix.airspace

data class AirspaceBounds(
    val minLatitude: Double,
    val maxLatitude: Double,
    val minLongitude: Double,
    val maxLongitude: Double,
) {
    /**
     * All four edges are inclusive; if minLongitude > maxLongitude the range is empty, so no point
     * matches.
     */
    fun contains(point: AirspacePoint): Boolean =
        point.latitude in minLatitude..maxLatitude && point.longitude in minLongitude..maxLongitude
}
