/*
 * Steps the map camera through every playback frame so the map loads tiles for each view, as the
 * status text reports. It then shows the whole route once and hands over to verifySatelliteTiles.
 * Each run moves to one frame and reposts itself on the activity's handler 450 ms later, with
 * index carrying progress between runs. After the last frame, fixed delays of 1800 ms and 2500 ms
 * separate the route view, the return to the first frame and the verification call that finally
 * receives onReady.
 */
package pl.allarix.ui

import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import kotlin.math.roundToInt
import pl.allarix.summary.ParsedFlight
import pl.allarix.summary.PlaybackFrame
import pl.allarix.summary.VideoSummaryOptions

class MapTilePreloader(
    private val frames: List<PlaybackFrame>,
    private val activity: FlightSummaryGeneratorActivity,
    private val map: GoogleMap,
    private val options: VideoSummaryOptions,
    private val parsedFlight: ParsedFlight,
    private val onReady: () -> Unit
) : Runnable {
    var index = 0
    override fun run() {
        if (index < frames.size) {
            activity.statusText.text = "Wczytuję zdjęcia satelitarne ${index + 1}/${frames.size}…"
            activity.statusText.visibility = View.VISIBLE
            activity.movePlaybackCamera(map, frames[index], options); index++
            activity.handler.postDelayed(this, 450)
        } else {
            activity.statusText.text = "Wczytuję końcowy widok całej trasy…"
            val routePoints = parsedFlight.points.map { LatLng(it.latitude, it.longitude) }
            // Bottom padding of 30% of the root height plus 24 dp keeps the route clear of the
            // summary controls. It is reset to zero before the camera returns to the first frame.
            val summaryControlsHeight = (activity.root.height * .30f).roundToInt() + activity.dp(24)
            val finalCamera = activity.calculateWholeRouteCamera(map, routePoints, summaryControlsHeight)
            map.setPadding(0, 0, 0, summaryControlsHeight)
            map.moveCamera(CameraUpdateFactory.newCameraPosition(finalCamera))
            activity.handler.postDelayed({
                activity.statusText.text = "Sprawdzam zdjęcia satelitarne…"
                map.setPadding(0, 0, 0, 0)
                // frames must not be empty here, since first() is called.
                activity.movePlaybackCamera(map, frames.first(), options)
                activity.handler.postDelayed({ activity.verifySatelliteTiles(map, 0, onReady) }, 2500)
            }, 1800)
        }
    }
}
