package cc.garterex.lecy.plugins.nativebridge.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Foreground service (type dataSync) that keeps the process alive while file uploads run, with a
 * small ongoing notification. Uploads hold it through a count: the first [acquire] starts it, the
 * [release] that brings the count back to zero stops it.
 */
class UploadForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "lecy_upload_channel"
        private const val NOTIFICATION_ID = 9903
        private var activeUploads = 0

        @Synchronized
        fun acquire(context: Context) {
            if (activeUploads++ > 0) return
            val intent = Intent(context, UploadForegroundService::class.java)
            // From Android O a started service must be started with startForegroundService and
            // must then call startForeground, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        @Synchronized
        fun release(context: Context) {
            if (--activeUploads > 0) return
            context.stopService(Intent(context, UploadForegroundService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from Android O; low importance shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "File Uploads", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading files")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    // Not restarted after the process dies: the uploads it guarded are gone with it.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
