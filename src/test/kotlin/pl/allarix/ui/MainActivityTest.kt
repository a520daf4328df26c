package pl.allarix.ui

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.allarix.R
import pl.allarix.data.FlightRepository
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun rendersOwnPositionAndPilotsOnTheRadar() {
        val now = System.currentTimeMillis()
        val repository = FlightRepository.get(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repository.updateOwnPosition(GeoPosition(50.0, 19.0, 400.0, 10.0, 90.0, 5.0, now))
        repository.updateNetworkPilots(listOf(PilotPosition("p1", "Marek", GeoPosition(50.0, 19.01, 450.0, 10.0, 0.0, 5.0, now), PilotStatus.FLYING)))
        idle()
        val radar = activity.findViewById<RadarView>(R.id.radarView)
        println(radar.contentDescription)
        assertTrue(radar.contentDescription.toString().contains("Marek"))
    }
}
