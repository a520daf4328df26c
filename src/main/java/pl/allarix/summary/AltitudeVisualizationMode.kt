/*
 * Selects how altitude is drawn over the map; each mode has a display label.
 */
package pl.allarix.summary

enum class AltitudeVisualizationMode(val label: String) {
    BARS("Słupki wysokości"),
    FIELD("Pełne pole wysokości")
}
