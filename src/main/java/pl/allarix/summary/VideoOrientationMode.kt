/*
 * How the summary video's map camera is turned: fixed with north up, or following the flight
 * direction with the smoothing set by the camera-dynamics control; each mode has a display label.
 */
package pl.allarix.summary

enum class VideoOrientationMode(val label: String) {
    NORTH_UP("Północ u góry"),
    HEADING_UP("Kierunek lotu"),
}
