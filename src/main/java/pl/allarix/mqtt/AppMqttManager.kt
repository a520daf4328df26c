/*
 * Keeps one MQTT client for the whole app, running receive-only until publishing is switched on,
 * and pushes connection state and other pilots' positions into the FlightRepository. ensureStarted
 * must run first: it sets the pilot id that filters incoming data, starts the gateway and
 * schedules a repository refresh every 5 seconds. Incoming quick messages addressed to this pilot
 * are always acknowledged, but a bounded set of recent message ids means each one is stored and
 * shown as a notification only once. shutdown undoes ensureStarted under the same lock.
 */
package pl.allarix.mqtt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import pl.allarix.R
import pl.allarix.calculations.RemotePilotHeadingResolver
import pl.allarix.data.FlightRepository
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.QuickMessage
import pl.allarix.model.QuickMessageAck
import pl.allarix.persistence.SettingsStore
import pl.allarix.ui.MainActivity

/**
 * Jeden wspólny klient MQTT dla całej aplikacji.
 */
class AppMqttManager private constructor(context: Context) : MqttGateway.Listener {
    private val appContext = context.applicationContext
    private val repository = FlightRepository.get(appContext)
    private val headingResolver = RemotePilotHeadingResolver()
    @Volatile private var ownPilotId: String = ""
    private val lifecycleLock = Any()
    /**
     * Replaced by a fresh gateway in ensureStarted, so publish and setPublishingEnabled act on
     * whichever gateway was assigned last.
     */
    @Volatile private var gateway = MqttGateway(this)
    @Volatile private var refreshScheduler: ScheduledExecutorService? = null
    private val started = AtomicBoolean(false)
    /**
     * Insertion order makes first() the oldest id, which is the one evicted; guarded by
     * synchronizing on the set itself.
     */
    private val receivedMessageIds = LinkedHashSet<String>()

    fun ensureStarted(pilotId: String) {
        synchronized(lifecycleLock) {
            ownPilotId = pilotId
            // The pilot id is updated even when already started, so the incoming-data filters
            // follow the latest id while the running gateway is not restarted.
            if (started.get()) return
            val newGateway = MqttGateway(this)
            val newScheduler = Executors.newSingleThreadScheduledExecutor()
            gateway = newGateway
            refreshScheduler = newScheduler
            started.set(true)
            try {
                newGateway.start(pilotId, mode = MqttGateway.Mode.RECEIVE_ONLY)
                newScheduler.scheduleWithFixedDelay({ repository.refreshNetworkPilots() }, 5_000, 5_000, TimeUnit.MILLISECONDS)
            } catch (t: RuntimeException) {
                // Rolls back the started flag and releases the new gateway and scheduler before
                // rethrowing, so a later ensureStarted call can try again.
                started.set(false)
                newGateway.stop()
                newScheduler.shutdownNow()
                refreshScheduler = null
                throw t
            }
        }
    }

    fun setPublishingEnabled(enabled: Boolean) {
        gateway.setMode(
            if (enabled) MqttGateway.Mode.FLIGHT else MqttGateway.Mode.RECEIVE_ONLY
        )
    }

    fun publish(pilot: PilotPosition): Boolean = gateway.publish(pilot)

    fun publishLiveMapVisibility(showOnLiveMap: Boolean): Boolean {
        // Starts the client with the pilot id from saved settings if it is not already running.
        ensureStarted(repository.current().settings.pilotId)
        return gateway.publishLiveMapVisibility(showOnLiveMap)
    }

    fun sendQuickMessage(target: PilotPosition, text: String): Boolean {
        val state = repository.current()
        // For example, "  hi  " becomes "hi"; text longer than 80 characters keeps only its first
        // 80, and whitespace-only text is rejected below.
        val cleanText = text.trim().take(SettingsStore.QUICK_MESSAGE_MAX_LENGTH)
        if (cleanText.isBlank()) return false
        return gateway.publishQuickMessage(
            QuickMessage(
                UUID.randomUUID().toString(),
                state.settings.pilotId,
                state.settings.pilotName,
                target.pilotId,
                cleanText,
                System.currentTimeMillis(),
                "4.05"
            )
        )
    }

    fun shutdown() {
        synchronized(lifecycleLock) {
            if (started.getAndSet(false)) {
                gateway.stop()
                refreshScheduler?.shutdownNow()
                refreshScheduler = null
            }
        }
    }

    override fun onStateChanged(state: MqttConnectionState) {
        repository.setMqttState(state)
    }

    override fun onPilotsReceived(pilots: List<PilotPosition>) {
        repository.updateNetworkPilots(headingResolver.resolve(PilotListFilter.otherPilots(pilots, ownPilotId)))
    }

    override fun onQuickMessageReceived(message: QuickMessage) {
        // Ignores messages meant for another pilot and echoes of our own messages.
        if (message.toPilotId != ownPilotId || message.fromPilotId == ownPilotId) return

        // Potwierdzenie wysyłamy także przy duplikacie.
        val ownPilot = repository.current().settings
        gateway.publishAcknowledgement(
            QuickMessageAck(
                message.messageId,
                ownPilot.pilotId,
                ownPilot.pilotName,
                message.fromPilotId,
                System.currentTimeMillis(),
                "4.05"
            )
        )

        // add returns false for an id already seen, so a repeated message is acknowledged but
        // neither stored nor notified again.
        val shouldNotify = synchronized(receivedMessageIds) {
            if (!receivedMessageIds.add(message.messageId)) false else {
                // After the 101st distinct id is added, the oldest is removed, bringing the size
                // back to 100.
                while (receivedMessageIds.size > MAX_REMEMBERED_MESSAGE_IDS) {
                    receivedMessageIds.remove(receivedMessageIds.first())
                }
                true
            }
        }
        if (!shouldNotify) return

        repository.receiveQuickMessage(message)
        showQuickMessageNotification(message)
    }

    override fun onQuickMessageAcknowledged(ack: QuickMessageAck) {
        // Only acknowledgements of messages this pilot sent are reported.
        if (ack.toPilotId != ownPilotId) return
        repository.setMessage("Wiadomość odebrana przez ${ack.fromPilotName}")
    }

    private fun showQuickMessageNotification(message: QuickMessage) {
        val manager = appContext.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, so on older versions the builder
            // below is created without a channel.
            manager.createNotificationChannel(
                NotificationChannel(
                    QUICK_MESSAGE_CHANNEL_ID,
                    "Szybkie wiadomości",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { description = "Wiadomości od innych pilotów AllaRix" }
            )
        }

        val openIntent = Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code comes from the message id, and FLAG_UPDATE_CURRENT replaces the extras
        // of an existing intent with the same code.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            message.messageId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(appContext, QUICK_MESSAGE_CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(appContext)
        }
        builder
            .setSmallIcon(R.drawable.ic_stat_flight)
            .setContentTitle("Wiadomość od ${message.fromPilotName}")
            .setContentText(message.text)
            .setStyle(Notification.BigTextStyle().bigText(message.text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Auto-dismisses the notification after 60 seconds; this call is only made from
            // Android O.
            builder.setTimeoutAfter(QUICK_MESSAGE_VISIBLE_MILLIS)
        }

        // Identyfikator powiadomienia wynika z identyfikatora wiadomości.
        val id = QUICK_MESSAGE_NOTIFICATION_BASE + (message.messageId.hashCode() and 0xFFF)
        // Masking with 0xFFF keeps 0..4095, so ids fall in 4000..8095 and a repeated message id
        // reuses its notification.
        manager.notify(id, builder.build())
    }

    companion object {
        @Volatile private var instance: AppMqttManager? = null
        private const val QUICK_MESSAGE_CHANNEL_ID = "quick_messages"
        private const val QUICK_MESSAGE_VISIBLE_MILLIS = 60_000L
        private const val QUICK_MESSAGE_NOTIFICATION_BASE = 4000
        private const val MAX_REMEMBERED_MESSAGE_IDS = 100

        /**
         * Double-checked creation under the companion lock; the application context is passed so
         * the singleton never holds an Activity.
         */
        fun get(context: Context): AppMqttManager = instance ?: synchronized(this) {
            instance ?: AppMqttManager(context.applicationContext).also { instance = it }
        }
    }
}
