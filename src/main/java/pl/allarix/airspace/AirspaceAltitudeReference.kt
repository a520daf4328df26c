/*
 * Datums an altitude limit can refer to, plus unlimited and unknown cases.
 */
package pl.allarix.airspace

enum class AirspaceAltitudeReference { GROUND, AMSL, AGL, FLIGHT_LEVEL, UNLIMITED, UNKNOWN }
