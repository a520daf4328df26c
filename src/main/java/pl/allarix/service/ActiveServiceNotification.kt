/*
 * Builds and posts the one ongoing service notification, turning a FlightSnapshot into GPS and
 * server status text, a tap intent and action buttons. A caller can push a voice status at any
 * time through setVoiceStatus. That value is kept in shared state and only shows up the next time
 * build or post runs. post re-registers the channel and then notifies under a fixed ID, so each
 * call replaces the previous notification instead of adding another.
 */
package pl.allarix.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import pl.allarix.R
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.MqttConnectionState
import pl.allarix.ui.MainActivity

object ActiveServiceNotification {

    /**
     * Each PendingIntent gets its own request code (the open-app intent uses 0), so
     * FLAG_UPDATE_CURRENT on one never overwrites another.
     */
    private const val CLOSE_REQUEST_CODE = 1002
    private const val STOP_FLIGHT_REQUEST_CODE = 1003

    const val CHANNEL_ID = "active_flight"
    const val NOTIFICATION_ID = 1001

    /**
     * Written by setVoiceStatus and read by build, possibly on different threads; volatile makes
     * the latest write visible to the reader.
     */
    @Volatile
    private var voiceStatus: String? = null

    fun setVoiceStatus(status: String?) {
        // Input is trimmed, and blank or whitespace-only input becomes null, which drops the voice
        // line from the next build. Nothing is reposted here.
        voiceStatus = status?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun createChannel(context: Context) {
        // Channels exist only from Android O. Creating an existing channel ID again does not
        // change its importance, so the repeated calls from post just re-register it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.notification_channel_description)
            setShowBadge(false)
            enableVibration(false)
        }
        manager.createNotificationChannel(channel)
    }

    fun build(context: Context, snapshot: FlightSnapshot): Notification {
        val gpsState = if (snapshot.gpsActive) "aktywny" else "oczekiwanie"
        val serverState = when (snapshot.mqttState) {
            MqttConnectionState.ONLINE -> "połączony"
            MqttConnectionState.CONNECTING -> "łączenie"
            MqttConnectionState.OFFLINE -> "offline"
        }

        // Read once into a local so the compact and expanded texts agree even if setVoiceStatus
        // runs during the build.
        val currentVoiceStatus = voiceStatus
        val compactStatus = buildString {
            append("GPS: ").append(gpsState)
            append(" • SERVER: ").append(serverState)
            // The one-line text only flags that voice is active; the status text itself appears
            // only in the expanded style.
            if (currentVoiceStatus != null) {
                append(" • FINDME: aktywne")
            }
        }
        val expandedStatus = buildString {
            append("GPS: ").append(gpsState)
            append("\nSERVER: ").append(serverState)
            if (currentVoiceStatus != null) append("\nFINDME: ").append(currentVoiceStatus)
            append("\n\nAby zakończyć działanie, wybierz „ZAMKNIJ APLIKACJĘ”.")
        }

        val clickIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the stack and
            // delivers the intent to it, instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openAppIntent = PendingIntent.getActivity(context, 0, clickIntent, pendingFlags)
        val closeAppIntent = PendingIntent.getActivity(
            context,
            CLOSE_REQUEST_CODE,
            Intent(context, MainActivity::class.java).apply {
                action = MainActivity.ACTION_CONFIRM_APP_SHUTDOWN
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            pendingFlags
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        // Ongoing keeps the notification from being swiped away. Only-alert-once stops each repost
        // under the same ID from alerting again.
        builder
            .setSmallIcon(R.drawable.ic_stat_flight)
            .setContentTitle(
                when {
                    // Test mode changes the title only while a flight is active; otherwise the
                    // general services title is shown.
                    snapshot.settings.flightActive && snapshot.settings.testModeActive ->
                        "AllaRix Voice — Test aktywny"
                    snapshot.settings.flightActive -> "AllaRix Voice — Lot aktywny"
                    else -> "AllaRix Voice — Usługi aktywne"
                }
            )
            .setContentText(compactStatus)
            .setStyle(Notification.BigTextStyle().bigText(expandedStatus))
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)

        // The stop action exists only during a flight and is sent as a service intent to
        // FlightForegroundService, with a test or flight label. The close action below is always
        // added.
        if (snapshot.settings.flightActive) {
            val stopFlightIntent = PendingIntent.getService(
                context,
                STOP_FLIGHT_REQUEST_CODE,
                Intent(context, FlightForegroundService::class.java).apply {
                    action = FlightForegroundService.ACTION_STOP_FLIGHT
                },
                pendingFlags
            )
            @Suppress("DEPRECATION")
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    if (snapshot.settings.testModeActive) "ZATRZYMAJ TEST" else "ZATRZYMAJ LOT",
                    stopFlightIntent
                ).build()
            )
        }

        @Suppress("DEPRECATION")
        builder.addAction(
            Notification.Action.Builder(
                null,
                "ZAMKNIJ APLIKACJĘ",
                closeAppIntent
            ).build()
        )

        return builder.build()
    }

    fun post(context: Context, snapshot: FlightSnapshot) {
        createChannel(context)
        context.getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, build(context, snapshot))
    }
}
