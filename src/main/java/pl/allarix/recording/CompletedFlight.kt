/*
 * A finished recording ready to be saved: the KML file name and text with the flight's summary.
 */
package pl.allarix.recording

import pl.allarix.model.FlightSummary

data class CompletedFlight(
    val fileName: String,
    val kml: String,
    val summary: FlightSummary
)
