/*
 * Holds the user's camera settings as one immutable value; CameraOptionsStore.load falls back to
 * these same defaults for missing keys.
 */
package pl.allarix.media

data class CameraOptions(
    /** Video and photo are independent switches. */
    val photos: Boolean = true,
    val video: Boolean = true,
    val orientation: CameraOrientation = CameraOrientation.AUTO,
    val pilotAudio: Boolean = true,
    val appAudio: Boolean = true,
    /** Optional third outgoing audio source. */
    val remoteAudio: Boolean = false,
    val showSpeed: Boolean = true,
    val showAltitude: Boolean = true,
    val showFlightTime: Boolean = true,
    val relativeAltitude: Boolean = false,
    /** Master switch for the indicators. */
    val indicatorsEnabled: Boolean = true,
)
