package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

/**
 * Foreground service that keeps one notification (NOTIFICATION_ID) alive while music plays; it is
 * controlled only through acquire and release.
 */
class MusicPlaybackForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "lecy_music_channel"
        private const val NOTIFICATION_ID = 9902
        @Volatile private var isRunning = false
        @Volatile private var notification: Notification? = null
        /** The session the notification's buttons go to; MusicMediaSession sets it. */
        @Volatile var mediaSession: MediaSessionCompat? = null

        /**
         * The notification is stored before starting, so onCreate shows it. Once running, later
         * calls replace the same notification in place.
         */
        fun acquire(context: Context, nextNotification: Notification) {
            notification = nextNotification
            if (isRunning) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.notify(NOTIFICATION_ID, nextNotification)
                return
            }
            val intent = Intent(context, MusicPlaybackForegroundService::class.java)
            // From Android O a started service must be started with startForegroundService and
            // must then call startForeground, which onCreate and onStartCommand both do. A start
            // that throws leaves the flag clear, so the next acquire tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            isRunning = true
        }

        fun release(context: Context) {
            if (!isRunning) return
            isRunning = false
            val intent = Intent(context, MusicPlaybackForegroundService::class.java)
            context.stopService(intent)
        }

        fun defaultNotification(context: Context): Notification {
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Music Playback")
                .setOngoing(true)
                .build()
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, notification ?: defaultNotification(this))
    }

    /**
     * startForeground runs again per start command, including a START_STICKY restart with a null
     * intent, using the latest stored notification. A button tapped on the notification arrives
     * here through MediaButtonReceiver and is handed to the session.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification ?: defaultNotification(this))
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Channels exist only from Android O; low importance shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Music Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps music playback running in background"
                setShowBadge(false)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }
    }
}
