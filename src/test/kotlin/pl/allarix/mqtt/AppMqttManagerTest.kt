/*
 * Integration tests against a live broker at MqttConfig.serverUris. The app's AppMqttManager
 * exchanges positions, quick messages and acknowledgements with a second MqttGateway, whose
 * callbacks GatewayRecorder queues. AppMqttManager's static instance field is cleared by
 * reflection before and after each test, so get() builds a fresh manager for that test's
 * application, and shutdown plus bobGateway.stop release both connections. The app side is watched
 * by polling FlightRepository snapshots for up to 15 s. Bob's side is read from blocking queues,
 * waiting up to 10 s per item. The recipients test needs no broker.
 */
package pl.allarix.mqtt

import android.app.NotificationManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.allarix.R
import pl.allarix.config.MqttConfig
import pl.allarix.data.FlightRepository
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.GeoPosition
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.QuickMessage
import pl.allarix.model.QuickMessageAck

/** Another pilot's gateway as the tests see it: everything it reports, in order. */
internal class GatewayRecorder : MqttGateway.Listener {
    /**
     * Thread-safe queues let callbacks from client threads hand items to the polling test thread.
     */
    val states = LinkedBlockingQueue<MqttConnectionState>()
    val pilots = LinkedBlockingQueue<PilotPosition>()
    val messages = LinkedBlockingQueue<QuickMessage>()
    val acks = LinkedBlockingQueue<QuickMessageAck>()
    override fun onStateChanged(state: MqttConnectionState) { states.add(state) }
    /**
     * Each pilot is queued separately, so next() can pick one out by id.
     */
    override fun onPilotsReceived(pilots: List<PilotPosition>) { this.pilots.addAll(pilots) }
    override fun onQuickMessageReceived(message: QuickMessage) { messages.add(message) }
    override fun onQuickMessageAcknowledged(ack: QuickMessageAck) { acks.add(ack) }
}

/**
 * Through the broker of scripts/mqtt-broker.sh (its mqtt.properties reach the JVM through surefire):
 * the app's AppMqttManager against a second pilot's plain MqttGateway.
 */
@RunWith(RobolectricTestRunner::class)
class AppMqttManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bob = GatewayRecorder()
    private val bobGateway = MqttGateway(bob)
    private lateinit var manager: AppMqttManager

    // The manager is one per process; each test application needs its own.
    private fun forgetManager() = AppMqttManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before
    fun start() {
        // Clearing first removes any manager left behind from another test's application.
        forgetManager()
        manager = AppMqttManager.get(context)
    }

    @After
    fun stop() {
        manager.shutdown()
        bobGateway.stop()
        forgetManager()
    }

    private fun repository() = FlightRepository.get(context).current()

    /**
     * Polls every 50 ms for up to 15 s. The failure message names the broker URIs and the script
     * that starts it.
     */
    private fun awaitRepository(what: String, condition: (FlightSnapshot) -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition(repository())) {
            assertTrue("$what (broker ${MqttConfig.serverUris}: run scripts/mqtt-broker.sh)", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    /**
     * Consumes and discards non-matching items, and fails once the queue yields nothing for 10 s.
     */
    private fun <T> LinkedBlockingQueue<T>.next(what: String, match: (T) -> Boolean): T {
        while (true) {
            val item = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $what")
            if (match(item)) return item
        }
    }

    private fun fix(latitude: Double) = GeoPosition(latitude, 21.0, 300.0, 8.0, 90.0, 3.0, System.currentTimeMillis())

    @Test
    fun exchangesPositionsQuickMessagesAndAcknowledgementsWithAnotherPilot() {
        assertTrue("MqttConfig has no broker settings", MqttConfig.isConfigured)
        val own = repository().settings
        manager.ensureStarted(own.pilotId)
        bobGateway.start("bob-2", mode = MqttGateway.Mode.FLIGHT)
        // Both sides wait for ONLINE before anything is published.
        awaitRepository("own client online") { it.mqttState == MqttConnectionState.ONLINE }
        bob.states.next("second client online") { it == MqttConnectionState.ONLINE }

        // A payload nobody can read is skipped; Bob's next position still arrives.
        rawPublish("{\"type\":\"position\",\"pilotId\":".toByteArray())
        // The truncated JSON sent just before must not stop delivery: Bob's position still
        // arrives, and the state stays ONLINE.
        assertTrue(bobGateway.publish(PilotPosition("bob-2", "Bob", fix(52.0), PilotStatus.FLYING)))
        awaitRepository("Bob on the radar") { s -> s.pilots.any { it.pilotId == "bob-2" && it.position.headingDegrees == 90.0 } }
        assertEquals(MqttConnectionState.ONLINE, repository().mqttState)

        // The own position goes out only in flight mode.
        val ownPilot = PilotPosition(own.pilotId, own.pilotName, fix(52.01), PilotStatus.FLYING)
        // Publishing is off until setPublishingEnabled(true), so the first publish returns false.
        assertFalse(manager.publish(ownPilot))
        manager.setPublishingEnabled(true)
        assertTrue(manager.publish(ownPilot))
        bob.pilots.next("own position at Bob") { it.pilotId == own.pilotId }
        assertTrue(manager.publishLiveMapVisibility(false))

        // Bob's message is acknowledged every time, but stored and notified once.
        val message = QuickMessage("m-1", "bob-2", "Bob", own.pilotId, "Ląduję", System.currentTimeMillis(), "4.05")
        // The same message id is sent twice. Each send is acknowledged, while incomingQuickMessage
        // and the single notification show it was handled once.
        repeat(2) {
            assertTrue(bobGateway.publishQuickMessage(message))
            bob.acks.next("acknowledgement") { it.toPilotId == "bob-2" && it.messageId == "m-1" }
        }
        assertEquals(message, repository().incomingQuickMessage)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        assertEquals(R.drawable.ic_stat_flight, notifications.single().smallIcon.resId)

        // The own message reaches Bob, and Bob's acknowledgement is reported.
        val bobPilot = repository().pilots.first { it.pilotId == "bob-2" }
        // The copy Bob receives shows the text is trimmed before sending.
        assertTrue(manager.sendQuickMessage(bobPilot, "  Widzę cię  "))
        val sent = bob.messages.next("own message at Bob") { it.toPilotId == "bob-2" }
        assertEquals("Widzę cię", sent.text)
        // Bob acknowledges using the message id the app generated.
        assertTrue(bobGateway.publishAcknowledgement(QuickMessageAck(sent.messageId, "bob-2", "Bob", own.pilotId, System.currentTimeMillis())))
        awaitRepository("acknowledgement reported") { it.message == "Wiadomość odebrana przez Bob" }
    }

    @Test
    fun clientStoppedWhileConnectingIsReleasedWhenItConnects() {
        // The app closes just as a connect begins: the connection still completes, and is then let go.
        lateinit var late: MqttGateway
        // Every callback goes to bob except state changes. Stopping on CONNECTING makes stop() run
        // while the connect is under way.
        late = MqttGateway(object : MqttGateway.Listener by bob {
            override fun onStateChanged(state: MqttConnectionState) {
                if (state == MqttConnectionState.CONNECTING) late.stop()
            }
        })
        late.start("p-late")
        // The client's threads are recognised by the name suffix the test expects for this client.
        fun clientThreads() = Thread.getAllStackTraces().keys.map { it.name }.filter { it.endsWith("FMPPG-plate") }
        val deadline = System.currentTimeMillis() + 15_000
        // First wait for the receiver thread, proving the connect completed despite the stop.
        while ("MQTT Rec: FMPPG-plate" !in clientThreads()) {
            assertTrue("connection to ${MqttConfig.serverUris}: run scripts/mqtt-broker.sh", System.currentTimeMillis() < deadline)
            Thread.sleep(5)
        }
        // Then wait for all of the client's threads to end, proving the connection was let go;
        // both waits share the 15 s deadline.
        while (clientThreads().isNotEmpty()) {
            assertTrue("still running: ${clientThreads()}", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    @Test
    fun recipientsAreOtherPilotsWithin25KmNearestFirst() {
        val settings = repository().settings
        fun pilot(id: String, latitude: Double) = PilotPosition(id, id, fix(latitude), PilotStatus.FLYING)
        // 0.2 degrees of latitude are about 22 km, 0.3 about 33 km.
        val snapshot = FlightSnapshot(
            settings,
            ownPosition = fix(52.0),
            pilots = listOf(pilot("far", 52.3), pilot("near2", 52.2), pilot(settings.pilotId, 52.0), pilot("near1", 52.01))
        )
        // The own pilot and the 33 km one are excluded. near1 (about 1 km away) comes before near2
        // (about 22 km away).
        assertEquals(listOf("near1", "near2"), QuickMessageRecipients.eligible(snapshot).map { it.pilot.pilotId })
        // Without an own position there are no recipients.
        assertTrue(QuickMessageRecipients.eligible(snapshot.copy(ownPosition = null)).isEmpty())
    }

    private fun rawPublish(payload: ByteArray) {
        // A separate client with its own id uses the first server URI, the same credentials and a
        // TLS socket factory, so the payload skips the gateway's encoding.
        val client = MqttClient(MqttConfig.serverUris.first(), "raw-test", MemoryPersistence())
        client.connect(MqttConnectOptions().apply {
            userName = MqttConfig.USERNAME
            password = MqttConfig.PASSWORD.toCharArray()
            socketFactory = javax.net.ssl.SSLSocketFactory.getDefault()
        })
        // Sent with QoS 1 and not retained.
        client.publish(MqttConfig.POSITION_TOPIC, payload, 1, false)
        client.disconnect()
        client.close()
    }
}
