/*
 * One radar circle at a distance from the center, drawn dashed or solid.
 */
package pl.allarix.calculations

data class RadarGridRing(val distanceMeters: Double, val dashed: Boolean)
