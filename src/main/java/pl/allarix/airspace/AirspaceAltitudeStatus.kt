/*
 * Three-way result of an airspace altitude check, with UNKNOWN as a separate outcome.
 */
package pl.allarix.airspace

enum class AirspaceAltitudeStatus { SAFE, RESTRICTED, UNKNOWN }
