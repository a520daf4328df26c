/*
 * Enumerates the three flight map modes: NONE, MAP and SATELLITE.
 */
package pl.allarix.model

enum class FlightMapMode {
    NONE,
    MAP,
    SATELLITE
}
