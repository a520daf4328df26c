/*
 * Sizes of the landing circle and the pilot offset, as view fractions.
 */
package pl.allarix.calculations

data class LandingVisualScale(
    val circleRadiusFraction: Double,
    val pilotDistanceFromCenterFraction: Double
)
