package cc.garterex.lecy.plugins.nativebridge.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Foreground service that, while a token and a push WebSocket URL are stored in the
 * cc.garterex.push prefs, keeps a WebSocket to that URL (token as a Bearer header), reconnects
 * after a drop and posts a notification for each message ({"title", "body", "data"}).
 */
class PersistentPushService : Service() {

    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val handler = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    private var destroyed = false

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push connection", NotificationManager.IMPORTANCE_MIN))
        }
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Connected for notifications")
            .setOngoing(true)
            .build())
    }

    /** Every start (re)connects with the URL and token stored now. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacksAndMessages(null)
        socket?.cancel()
        connect()
        return START_STICKY
    }

    private fun connect() {
        val prefs = getSharedPreferences(PushNotificationService.PREFS_NAME, Context.MODE_PRIVATE)
        val url = prefs.getString(PushNotificationService.KEY_WS_URL, null).orEmpty()
        val token = prefs.getString(PushNotificationService.KEY_TOKEN, null).orEmpty()
        if (url.isBlank() || token.isBlank()) {
            socket = null
            stopSelf()
            return
        }
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = try { JSONObject(text) } catch (e: Exception) { JSONObject().put("body", text) }
                PushNotificationService.notify(this@PersistentPushService, message.optString("title", ""),
                    message.optString("body", ""), message.optJSONObject("data") ?: JSONObject())
            }

            // Answering the server's close lets the socket close, and onClosed reconnects.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconnect(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = reconnect(webSocket)
        })
    }

    /** Only the current socket reconnects, after a pause, and not once the service is gone. */
    private fun reconnect(webSocket: WebSocket) {
        handler.post {
            if (!destroyed && webSocket == socket) handler.postDelayed({ connect() }, RECONNECT_DELAY_MS)
        }
    }

    override fun onDestroy() {
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        socket?.close(1000, null)
        socket = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "push_connection"
        private const val NOTIFICATION_ID = 9904
        private const val RECONNECT_DELAY_MS = 5_000L

        fun start(context: Context) {
            val intent = Intent(context, PersistentPushService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** A start reconnects with the stored URL, so a restart is a start. */
        fun restart(context: Context) = start(context)

        fun stop(context: Context) {
            context.stopService(Intent(context, PersistentPushService::class.java))
        }
    }
}
