/*
 * Holds a pilot's position on the landing view as x and y fractions.
 */
package pl.allarix.calculations

data class LandingPilotProjection(
    val xFraction: Double,
    val yFraction: Double
)
