/*
 * Fixed set of categories an airspace zone can have.
 */
package pl.allarix.airspace

enum class AirspaceCategory {
    PROHIBITED,
    RESTRICTED,
    DANGER,
    CONTROLLED,
    AERODROME,
    TEMPORARY,
    RADIO,
    DRONE,
    INFORMATION,
    OTHER,
}
