/*
 * Selectable radar ranges, each pairing a radius in meters with its display label.
 */
package pl.allarix.model

enum class RadarScale(
    val radiusMeters: Double?,
    val label: String,
) {
    /**
     * AUTO has no fixed radius (null), so callers must handle the missing value.
     */
    AUTO(null, "AUTO"),
    M250(250.0, "250 m"),
    M500(500.0, "500 m"),
    KM2(2_000.0, "2 km"),
    KM5(5_000.0, "5 km"),
    KM10(10_000.0, "10 km"),
    KM50(50_000.0, "50 km"),
}
