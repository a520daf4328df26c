/*
 * Keeps itself running as a foreground service with an ongoing low-importance notification for as
 * long as it lives. onCreate registers the channel on Android 8+, builds the notification and
 * calls startForeground, declaring the media-projection type on Android 10+. It ignores start
 * requests and refuses binding.
 */
package pl.allarix.summary

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import pl.allarix.R

class FlightVideoCaptureService : Service() {
    override fun onCreate() {
        super.onCreate()
        val notificationManager = getSystemService(NotificationManager::class.java)
        // On Android 8+ the channel must exist before a notification uses it, and registering an
        // existing channel again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Generowanie symulacji lotu",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val notification = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }
            ).setSmallIcon(R.drawable.ic_stat_flight)
            .setContentTitle("AllaRix")
            .setContentText("Generowanie symulacji przelotu")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The type passed must be one that the manifest declares for this service, or the call
            // throws.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The system does not recreate the service if it kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "flight_video_generation"
        private const val NOTIFICATION_ID = 2402
    }
}
