/*
 * Holds one immutable snapshot of the app's settings and flight state: pilot identity, radar and
 * map display, voice warnings, airspace drawing, saved places and targets. The computed properties
 * match target ids against savedPlaces. A non-empty targetRouteIds is an ordered route. An empty
 * one makes selectedTargetId a one-element route.
 */
package pl.allarix.model

/**
 * Parameters after testModeActive have defaults, so callers may leave them out; the computed
 * properties below are recalculated on every access rather than stored.
 */
data class AppSettings(
    val pilotId: String,
    val pilotName: String,
    val safeRadiusMeters: Double,
    val captureStartOnFlightStart: Boolean,
    val savedStart: SavedStart?,
    val viewMode: ViewMode,
    val radarScale: RadarScale,
    val flightMapMode: FlightMapMode,
    val flightMapTransparencyPercent: Int,
    val groundPointRetentionMinutes: Int,
    val autoViewSwitchEnabled: Boolean,
    val autoViewSwitchDistanceMeters: Double,
    val autoFlightStopSpeedKmh: Int,
    val demoPilotsEnabled: Boolean,
    val recordFlightsEnabled: Boolean,
    val recordNearbyPilotsEnabled: Boolean,
    val quickMessages: List<String>,
    val mapPositioningEnabled: Boolean,
    val voiceGroupName: String,
    val voiceGroupEnabled: Boolean,
    val voiceNavigationEnabled: Boolean,
    val voicePilotWarningsEnabled: Boolean,
    val voicePilotWarningDistanceMeters: Int,
    val voicePilotWarningIntervalSeconds: Int,
    val voiceUrgentPilotWarningsEnabled: Boolean,
    val voiceUrgentPilotWarningDistanceMeters: Int,
    val voiceUrgentPilotWarningIntervalSeconds: Int,
    val airspaceBordersEnabled: Boolean,
    val airspaceFillEnabled: Boolean,
    val airspaceInfoEnabled: Boolean,
    val airspaceUseMeters: Boolean,
    val airspaceHatchProhibited: Boolean,
    val airspaceHideAboveFl95: Boolean,
    val savedPlaces: List<SavedPlace>,
    val selectedTargetId: String?,
    val lastFlightSummary: FlightSummary?,
    val flightActive: Boolean,
    val testModeActive: Boolean,
    // Pokazywanie własnej pozycji na mapie na żywo.
    val showOnLiveMap: Boolean = true,
    // Ukrycie własnej pozycji.
    val hideOwnPosition: Boolean = false,
    // Czy rysować własną ścieżkę lotu.
    val showOwnFlightTrail: Boolean = false,
    // Lista celów trasy; puste = cel pojedynczy ze [selectedTargetId].
    val targetRouteIds: List<String> = emptyList(),
    // Siatka radaru.
    val radarGridEnabled: Boolean = false,
    // Wysokość liczona względem miejsca lądowania.
    val altitudeRelativeToLanding: Boolean = false,
    // Podejścia do lądowania.
    val landingApproaches: List<LandingApproach> = emptyList(),
    // Komunikaty głosowe podejścia do lądowania.
    val landingApproachVoiceEnabled: Boolean = true
) {
    // Searches savedPlaces linearly; gives null both when no id is selected and when the id
    // matches no saved place.
    val selectedTarget: SavedPlace?
        get() = selectedTargetId?.let { id -> savedPlaces.firstOrNull { it.id == id } }

    /** Kolejne id celów (lista trasy); gdy pusta — cel pojedynczy. */
    val orderedTargetIds: List<String>
        get() = targetRouteIds.ifEmpty { listOfNotNull(selectedTargetId) }

    /** Kolejne cele trasy; gdy lista trasy pusta — cel pojedynczy. */
    val targetRoute: List<SavedPlace>
        get() = orderedTargetIds.mapNotNull { id -> savedPlaces.firstOrNull { it.id == id } }

    /** Numer (1,2,3,…) aktualnie wybranego celu trasy. */
    val selectedTargetNumber: Int?
            get() {
                // The local copy shadows the property so it smart-casts to String; no selection
                // means no number.
                val selectedTargetId = selectedTargetId ?: return null
                // With an empty route, orderedTargetIds is just the selected id, so it is found at
                // index 0.
                val index = orderedTargetIds.indexOf(selectedTargetId)
                // Converts to one-based: route [a, b, c] with b selected gives index 1 and number
                // 2; a selection missing from a non-empty route gives -1 and so null.
                return if (index >= 0) index + 1 else null
            }
}
