/*
 * Two view modes, flight and landing, with no extra data.
 */
package pl.allarix.model

enum class ViewMode {
    FLIGHT,
    LANDING,
}
