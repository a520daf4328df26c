package pl.allarix.mqtt

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.allarix.config.MqttConfig
import pl.allarix.model.GeoPosition
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.QuickMessage
import pl.allarix.model.QuickMessageAck

/** Needs the broker of scripts/mqtt-broker.sh (its mqtt.properties reach the JVM through surefire). */
class MqttGatewayTest {
    private class Recorder : MqttGateway.Listener {
        val states = LinkedBlockingQueue<MqttConnectionState>()
        val pilots = LinkedBlockingQueue<PilotPosition>()
        val messages = LinkedBlockingQueue<QuickMessage>()
        val acks = LinkedBlockingQueue<QuickMessageAck>()
        override fun onStateChanged(state: MqttConnectionState) { states.add(state) }
        override fun onPilotsReceived(pilots: List<PilotPosition>) { this.pilots.addAll(pilots) }
        override fun onQuickMessageReceived(message: QuickMessage) { messages.add(message) }
        override fun onQuickMessageAcknowledged(ack: QuickMessageAck) { acks.add(ack) }

        fun awaitOnline() {
            while (true) {
                val state = states.poll(15, TimeUnit.SECONDS)
                assertNotNull("no broker at ${MqttConfig.serverUris}; run scripts/mqtt-broker.sh", state)
                if (state == MqttConnectionState.ONLINE) return
            }
        }
    }

    private val alice = Recorder()
    private val bob = Recorder()
    private val aliceGateway = MqttGateway(alice)
    private val bobGateway = MqttGateway(bob)

    @After
    fun stop() {
        aliceGateway.stop()
        bobGateway.stop()
    }

    @Test
    fun twoGatewaysExchangePositionMessageAndAcknowledgement() {
        assertTrue("MqttConfig has no broker settings", MqttConfig.isConfigured)
        aliceGateway.start("alice-1", mode = MqttGateway.Mode.RECEIVE_ONLY)
        bobGateway.start("bob-2", mode = MqttGateway.Mode.FLIGHT)
        alice.awaitOnline()
        bob.awaitOnline()

        val position = PilotPosition("bob-2", "Bob", GeoPosition(52.0, 21.0, 300.0, 8.0, 90.0, 3.0, 1_000L), PilotStatus.FLYING)
        assertFalse(aliceGateway.publish(position.copy(pilotId = "alice-1")))
        // A payload nobody can read goes first: it must not cost the receiver its connection.
        rawPublish("{\"type\":\"position\",".toByteArray())
        assertTrue(bobGateway.publish(position))
        val received = alice.pilots.poll(10, TimeUnit.SECONDS)
        assertEquals("bob-2", received?.pilotId)
        assertTrue("connection dropped: ${alice.states}", alice.states.isEmpty())

        val message = QuickMessage("m-1", "alice-1", "Alice", "bob-2", "Ląduję", 2_000L, "4.05")
        assertTrue(aliceGateway.publishQuickMessage(message))
        assertEquals(message, bob.messages.poll(10, TimeUnit.SECONDS))
        val ack = QuickMessageAck("m-1", "bob-2", "Bob", "alice-1", 3_000L, "4.05")
        assertTrue(bobGateway.publishAcknowledgement(ack))
        assertEquals(ack, alice.acks.poll(10, TimeUnit.SECONDS))
    }

    private fun rawPublish(payload: ByteArray) {
        val client = MqttClient(MqttConfig.serverUris.first(), "raw-test", MemoryPersistence())
        client.connect(MqttConnectOptions().apply {
            userName = MqttConfig.USERNAME
            password = MqttConfig.PASSWORD.toCharArray()
            socketFactory = javax.net.ssl.SSLSocketFactory.getDefault()
        })
        client.publish(MqttConfig.POSITION_TOPIC, payload, 1, false)
        client.disconnect()
        client.close()
    }
}
