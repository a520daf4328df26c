/*
 * Flight status of a pilot: flying, landed, or unknown.
 */
package pl.allarix.model

enum class PilotStatus { FLYING, LANDED, UNKNOWN }
