/*
 * Allows publishing the own position only while a flight session is active.
 */
package pl.allarix.calculations

object FlightSessionPolicy {
    fun canPublishOwnPosition(sessionActive: Boolean): Boolean = sessionActive
}
