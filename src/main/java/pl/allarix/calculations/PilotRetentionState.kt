/*
 * Age classes of a received pilot position, from youngest to oldest.
 */
package pl.allarix.calculations

enum class PilotRetentionState {
    ACTIVE, END, EXPIRED
}
