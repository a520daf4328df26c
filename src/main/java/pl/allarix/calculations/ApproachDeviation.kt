package pl.allarix.calculations

import pl.allarix.model.LandingApproach

/**
 * Output of ApproachGeometry.deviation for one profile, holding normalised lateral and vertical
 * errors, raw height, distance and bearing error from the field, and the inbound flag.
 */
data class ApproachDeviation(
    val profile: LandingApproach,
    /** Odchylenie boczne względem połowy szerokości korytarza; |wartość| > 1 poza korytarzem. */
    val lateral: Double,
    /** Odchylenie wysokości względem tolerancji (min. 3 m); < -1 poniżej, > 1 powyżej granicy. */
    val vertical: Double,
    val relativeHeightMeters: Double,
    val distanceMeters: Double,
    val bearingErrorDegrees: Double,
    val inbound: Boolean,
)
