/*
 * Holds the settings for generating a flight summary video: camera framing, map appearance and
 * follow behaviour, which overlays and nearby pilots appear, paramotor styling, and how altitude
 * is drawn.
 */
package pl.allarix.summary

/**
 * Immutable, so one setting is changed by copy(); equality compares every field, including the
 * selected pilot id set, and only altitudeVisualizationMode may be null.
 */
data class VideoSummaryOptions(
    val cameraTiltDegrees:        Int,
    val mapZoomMultiplier:        Double,
    val mapFollowRadiusPercent:   Int,
    val orientationMode:          VideoOrientationMode,
    val cameraDynamics:           Int,
    val mapType:                  SummaryMapType,
    val durationSeconds:          Int,
    val leaveTrack:               Boolean,
    val showParamotor:            Boolean,
    val showNearbyPilots:         Boolean,
    val selectedNearbyPilotIds:   Set<String>,
    val paramotorColor:           Int,
    val paramotorSizePercent:     Int,
    val showEndingSummary:        Boolean,
    val showCurrentAltitude:      Boolean,
    val showCurrentSpeed:         Boolean,
    val showFlightTime:           Boolean,
    val showTravelledDistance:    Boolean,
    val bankParamotor:            Boolean,
    val altitudeVisualizationMode: AltitudeVisualizationMode?,
    val altitudeScale:            Double,
    val altitudeVisibilityPercent: Int,
)
