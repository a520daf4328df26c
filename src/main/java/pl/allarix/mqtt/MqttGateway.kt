/*
 * Keeps one TLS MQTT connection alive, publishes encoded pilot data at QoS 1 and hands decoded
 * inbound traffic to a Listener. start must run before anything is published, because it sets the
 * pilot id and mode. All connect attempts and the 10 s health check run on one scheduler thread,
 * and scheduleConnect allows only one queued connect at a time. After a failure the gateway moves
 * to the next entry in MqttConfig.serverUris and backs off for 2, 4, 8 and so on, up to 60 s.
 * Inbound positions are merged per pilot under a lock and delivered in batches; stop tears
 * everything down, and a later start builds a new scheduler.
 */
package pl.allarix.mqtt

import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLSocketFactory

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

import pl.allarix.config.MqttConfig
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.QuickMessage
import pl.allarix.model.QuickMessageAck

class MqttGateway(
    private val listener: Listener
) {
    /**
     * Pilot batches arrive from the scheduler thread, while quick messages and acknowledgements
     * arrive from the MQTT client's callback thread, so implementations must accept calls from
     * threads other than the caller's.
     */
    interface Listener {
        fun onStateChanged(state: MqttConnectionState)
        fun onPilotsReceived(pilots: List<PilotPosition>)
        fun onQuickMessageReceived(message: QuickMessage)
        fun onQuickMessageAcknowledged(ack: QuickMessageAck)
    }

    /**
     * Only publish checks the mode, and it sends the own position only in FLIGHT; quick messages,
     * acknowledgements and visibility are sent in either mode.
     */
    enum class Mode {
        RECEIVE_ONLY,
        FLIGHT
    }

    /**
     * Replaced on every connect attempt; each callback compares against it by identity so that
     * events from a superseded client are ignored.
     */
    @Volatile
    private var client: MqttAsyncClient? = null

    @Volatile
    private var executor: ScheduledExecutorService = newExecutor()

    /**
     * connecting stays true from the start of connect until connectComplete or a failure, so
     * overlapping attempts return early.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * Guards scheduleConnect so at most one connect task is queued; the task clears it when it
     * runs.
     */
    private val retryScheduled = AtomicBoolean(false)
    /**
     * Holds at most one position per pilot id, waiting for the next flush; it is guarded by
     * pendingPilotsLock together with pendingDelivery and pendingSinceNanos.
     */
    private val pendingPilots = LinkedHashMap<String, PilotPosition>()
    private val pendingPilotsLock = Any()
    private var pendingDelivery: ScheduledFuture<*>? = null
    /**
     * nanoTime of the first enqueue in the open batch; 0 means no batch is open.
     */
    private var pendingSinceNanos = 0L

    private lateinit var pilotId: String
    private var clientSuffix: String = ""
    @Volatile private var mode: Mode = Mode.RECEIVE_ONLY
    @Volatile private var stopped = true
    @Volatile private var serverUriIndex = 0
    /**
     * The last visibility payload not yet sent; it is retried after every connectComplete until a
     * publish of that same array succeeds.
     */
    @Volatile private var pendingLiveMapVisibility: ByteArray? = null
    /**
     * Delay before the next retry; it doubles after each use, is capped at 60 and resets to 2 on
     * start or after a successful connect.
     */
    @Volatile private var retrySeconds: Long = 2L

    /**
     * Resets the retry state and recreates the scheduler if stop shut it down. If MqttConfig is
     * not configured, it reports OFFLINE and schedules no connection.
     */
    @Synchronized
    fun start(pilotId: String, clientSuffix: String = "", mode: Mode = Mode.RECEIVE_ONLY) {
        this.pilotId = pilotId
        this.clientSuffix = clientSuffix
        this.mode = mode
        serverUriIndex = 0
        retrySeconds = 2L
        connecting.set(false)
        retryScheduled.set(false)
        if (executor.isShutdown || executor.isTerminated) executor = newExecutor()
        stopped = false

        if (!MqttConfig.isConfigured) {
            listener.onStateChanged(MqttConnectionState.OFFLINE)
            return
        }

        // Backstop to the callbacks: every 10 s it queues a connect whenever no client is
        // connected.
        executor.scheduleWithFixedDelay({ ensureConnected() }, 10, 10, TimeUnit.SECONDS)
        scheduleConnect(0)
    }

    fun publish(pilot: PilotPosition): Boolean {
        // Returns false in RECEIVE_ONLY without touching the connection.
        if (mode != Mode.FLIGHT) return false
        return publishPayload(PilotPayloadCodec.encode(pilot))
    }

    fun publishQuickMessage(message: QuickMessage): Boolean {
        return publishPayload(PilotPayloadCodec.encodeQuickMessage(message))
    }

    fun publishAcknowledgement(ack: QuickMessageAck): Boolean {
        return publishPayload(PilotPayloadCodec.encodeAcknowledgement(ack))
    }

    fun publishLiveMapVisibility(showOnLiveMap: Boolean): Boolean {
        val payload = PilotPayloadCodec.encodeLiveMapVisibility(pilotId, showOnLiveMap)
        // The payload is stored before sending so that a failed send is retried on reconnect. The
        // identity check below clears it only if no newer visibility call has replaced it in the
        // meantime.
        pendingLiveMapVisibility = payload
        val delivered = publishPayload(payload)
        if (delivered && pendingLiveMapVisibility === payload) pendingLiveMapVisibility = null
        return delivered
    }

    /**
     * Returns true only when a connected client accepted the publish. In every other case it
     * queues an immediate reconnect and returns false; the payload is not kept, so callers must
     * resend.
     */
    private fun publishPayload(payload: ByteArray): Boolean {
        val client = client ?: return false.also { scheduleConnect(0) }
        if (!client.isConnected) {
            scheduleConnect(0)
            return false
        }

        return runCatching {
            client.publish(
                MqttConfig.publishTopic(pilotId),
                MqttMessage(payload).apply {
                    // QoS 1 means receivers may see duplicates; the message is not retained, so
                    // late subscribers do not receive it.
                    qos = 1
                    isRetained = false
                }
            )
        }.fold(
            onSuccess = { true },
            onFailure = {
                scheduleConnect(0)
                false
            }
        )
    }

    /**
     * A mode change does not reconnect; it only starts a connect if none is up.
     */
    fun setMode(mode: Mode) {
        this.mode = mode
        ensureConnected()
    }

    @Synchronized
    fun stop() {
        stopped = true
        mode = Mode.RECEIVE_ONLY
        connecting.set(false)
        retryScheduled.set(false)
        val oldClient = client
        // The client is cleared before the disconnect so that the old client's callbacks fail
        // their identity check.
        client = null
        // Disconnects with a 1 s quiesce and a 1 s timeout and sends no DISCONNECT packet; errors
        // are ignored.
        runCatching { oldClient?.takeIf { it.isConnected }?.disconnectForcibly(1000, 1000, false) }
        runCatching { oldClient?.close() }
        synchronized(pendingPilotsLock) {
            pendingDelivery?.cancel(false)
            pendingDelivery = null
            pendingPilots.clear()
            pendingSinceNanos = 0L
        }
        // Cancels the health check and any queued connect or flush.
        executor.shutdownNow()
        listener.onStateChanged(MqttConnectionState.OFFLINE)
    }

    private fun newExecutor(): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    private fun scheduleConnect(delaySeconds: Long) {
        // Repeated requests collapse into one. If a retry is queued for 8 s, a failed publish
        // asking for delay 0 is dropped and the connect still waits the 8 s.
        if (stopped || executor.isShutdown || !retryScheduled.compareAndSet(false, true)) return
        executor.schedule({
            // The flag is cleared before connect runs so that connect's own failure path can queue
            // the next retry.
            retryScheduled.set(false)
            connect()
        }, delaySeconds, TimeUnit.SECONDS)
    }

    private fun ensureConnected() {
        if (stopped) return
        val current = client
        if (current?.isConnected != true) scheduleConnect(0)
    }

    private fun connect() {
        if (stopped) return
        val current = client
        if (current?.isConnected == true || !connecting.compareAndSet(false, true)) return
        listener.onStateChanged(MqttConnectionState.CONNECTING)

        val previousClient = client
        if (previousClient?.isConnected != true) runCatching { previousClient?.close() }

        val serverUris = MqttConfig.serverUris
        // coerceIn keeps a stale index in range; for example, index 3 with two URIs picks index 1.
        val serverUri = serverUris[serverUriIndex.coerceIn(serverUris.indices)]
        val newClient = runCatching {
            // The client id is "FMPPG-", then the pilot id without hyphens cut to 12 characters,
            // then the suffix; "ab-cd-ef" gives "FMPPG-abcdef". Two gateways for the same pilot
            // need different suffixes, because an MQTT broker closes the older session when a
            // client id repeats.
            MqttAsyncClient(
                serverUri,
                "FMPPG-${pilotId.replace("-", "").take(12)}$clientSuffix",
                MemoryPersistence()
            )
        }.getOrNull()
        // If construction fails, it retries with backoff on the same URI without advancing.
        if (newClient == null) {
            connecting.set(false)
            scheduleRetry()
            return
        }
        client = newClient

        newClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                if (client !== newClient || stopped) {
                    // A connect that completes after stop, or for a superseded client, is let go.
                    runCatching { newClient.disconnectForcibly(1000, 1000, false) }
                    runCatching { newClient.close() }
                    return
                }
                connecting.set(false)
                retrySeconds = 2L
                listener.onStateChanged(MqttConnectionState.ONLINE)
                // With a clean session the broker keeps no subscriptions, so the subscription is
                // renewed on every connect; a failure here is ignored.
                runCatching { newClient.subscribe(MqttConfig.POSITION_TOPIC, 1) }
                pendingLiveMapVisibility?.let { payload ->
                    if (publishPayload(payload) && pendingLiveMapVisibility === payload) {
                        pendingLiveMapVisibility = null
                    }
                }
            }

            override fun connectionLost(cause: Throwable?) {
                if (client !== newClient || stopped) return
                connecting.set(false)
                listener.onStateChanged(MqttConnectionState.OFFLINE)
                // The next attempt goes to the following URI after the backoff delay.
                advanceServerUri()
                scheduleRetry()
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                val bytes = message?.payload ?: return
                val decoded = PilotPayloadCodec.decode(bytes)
                // Positions are batched, while quick messages and acknowledgements reach the
                // listener immediately on this thread.
                enqueueIncoming(decoded.pilots)
                decoded.quickMessages.forEach { listener.onQuickMessageReceived(it) }
                decoded.acknowledgements.forEach { listener.onQuickMessageAcknowledged(it) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
        })

        val options = MqttConnectOptions().apply {
            // Reconnection is driven by this class so that URI rotation and backoff apply.
            isAutomaticReconnect = false
            isCleanSession = true
            connectionTimeout = 10
            keepAliveInterval = 20
            userName = MqttConfig.USERNAME
            password = MqttConfig.PASSWORD.toCharArray()
            socketFactory = SSLSocketFactory.getDefault()
        }

        runCatching {
            newClient.connect(options, null, object : IMqttActionListener {
                // Success is handled in connectComplete.
                override fun onSuccess(token: IMqttToken?) = Unit
                override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                    if (client !== newClient || stopped) return
                    connecting.set(false)
                    listener.onStateChanged(MqttConnectionState.OFFLINE)
                    advanceServerUri()
                    scheduleRetry()
                }
            })
        }.onFailure {
            if (client === newClient && !stopped) {
                connecting.set(false)
                listener.onStateChanged(MqttConnectionState.OFFLINE)
                advanceServerUri()
                scheduleRetry()
            }
        }
    }

    private fun advanceServerUri() {
        val size = MqttConfig.serverUris.size
        // With three URIs, index 2 wraps to 0; with a single URI the index stays 0.
        if (size > 1) serverUriIndex = (serverUriIndex + 1) % size
    }

    private fun scheduleRetry() {
        if (stopped || executor.isShutdown) return
        val delaySeconds = retrySeconds
        // Successive delays are 2, 4, 8, 16, 32 and then 60 for every later retry.
        retrySeconds = (retrySeconds * 2L).coerceAtMost(60L)
        scheduleConnect(delaySeconds)
    }

    private fun enqueueIncoming(decodedPilots: List<PilotPosition>) {
        if (stopped || executor.isShutdown) return
        val incoming = MqttInboundPolicy.currentPositions(decodedPilots)
        if (incoming.isEmpty()) return

        synchronized(pendingPilotsLock) {
            incoming.forEach { pilot ->
                val existing = pendingPilots[pilot.pilotId]
                // An equal timestamp replaces the stored entry, so the later arrival wins; older
                // positions are dropped.
                if (
                    existing == null ||
                    pilot.position.timestampMillis >= existing.position.timestampMillis
                ) {
                    pendingPilots[pilot.pilotId] = pilot
                }
            }

            // Batch updates: flush 350 ms after the latest message, but no later than 1 s after the first pending one.
            val now = System.nanoTime()
            if (pendingSinceNanos == 0L) pendingSinceNanos = now
            val waitedMs = (now - pendingSinceNanos) / 1_000_000L
            val remainingDeadlineMs = (1_000L - waitedMs).coerceAtLeast(0L)
            // A message at 0 ms flushes at 350. If messages keep arriving every 300 ms, the one at
            // 900 ms has waited 900, leaves 100 and gets delay 100, so the flush happens at 1000.
            val delayMs = minOf(350L, remainingDeadlineMs)
            // cancel(false) does not interrupt a flush that is already running.
            pendingDelivery?.cancel(false)
            pendingDelivery = executor.schedule({ flushIncoming() }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun flushIncoming() {
        // The batch is snapshotted and cleared under the lock, and the listener is called outside
        // it so that a slow listener cannot block enqueueing.
        val batch = synchronized(pendingPilotsLock) {
            val values = pendingPilots.values.toList()
            pendingPilots.clear()
            pendingDelivery = null
            pendingSinceNanos = 0L
            values
        }
        if (batch.isNotEmpty()) listener.onPilotsReceived(batch)
    }
}
