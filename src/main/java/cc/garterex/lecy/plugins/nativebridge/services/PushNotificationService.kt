/*
 * Each bridge method answers exactly once through cb with a BridgeResponse, built either on the
 * calling thread or in a Firebase or permission callback. The cc.garterex.push preferences are
 * shared with PersistentPushService. Here only the persistent token is written or removed, while
 * the WebSocket URL is just read back, and the service reads both whenever it connects. The
 * companion's notify is used by both showLocal and the persistent connection, so all posted
 * notifications share one channel and one id counter.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cc.garterex.lecy.MainActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Push notifications: the notification permission, the FCM token, local notifications whose tap
 * opens MainActivity with the push_notification_* extras LaunchIntentHandler queues, the token of
 * the persistent push connection ([PersistentPushService]) and the battery-optimisation exemption.
 * The router sets [onEvent]; taps reach the page through LaunchIntentHandler, so none is emitted here.
 */
class PushNotificationService(
    private val context: Context,
    private val requestPermission: (String, (Boolean) -> Unit) -> Unit
) {
    var onEvent: ((String, JSONObject) -> Unit)? = null
    /**
     * Set only by a successful getToken and held in memory, so getDebugInfo reports null until the
     * page has asked for a token.
     */
    private var fcmToken: String? = null

    /**
     * A getter, so each use looks the preferences up by name, the same file PersistentPushService
     * reads on connect.
     */
    private val prefs get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun requestPermission(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        // Before Android 13 notifications need no runtime permission, only the user's setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The user's app-level setting is answered as granted, without prompting.
            val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            cb(BridgeResponse.success(id, JSONObject().put("granted", enabled)))
            return
        }
        // This two-argument call goes to the constructor's requestPermission callback, since this
        // method takes three arguments.
        requestPermission(Manifest.permission.POST_NOTIFICATIONS) { granted ->
            cb(BridgeResponse.success(id, JSONObject().put("granted", granted)))
        }
    }

    fun getToken(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        // A failed task or a blank token answers NOT_AVAILABLE, using the task's exception message
        // when there is one.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (token.isNullOrBlank()) {
                cb(BridgeResponse.error(id, "NOT_AVAILABLE", task.exception?.message ?: "No FCM token"))
                return@addOnCompleteListener
            }
            fcmToken = token
            cb(BridgeResponse.success(id, JSONObject().put("token", token)))
        }
    }

    fun getDebugInfo(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        cb(BridgeResponse.success(id, JSONObject().apply {
            // JSONObject.NULL keeps the key present with a null value instead of dropping it.
            put("fcmToken", fcmToken ?: JSONObject.NULL)
            put("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled())
            // Only whether a token is stored is reported, never the token itself.
            put("persistentToken", !prefs.getString(KEY_TOKEN, null).isNullOrBlank())
            put("pushWsUrl", prefs.getString(KEY_WS_URL, null) ?: JSONObject.NULL)
        }))
    }

    fun showLocal(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val title = params.optString("title", "")
        val body = params.optString("body", "")
        // One of the two is enough; title "Hi" with an empty body still posts.
        if (title.isBlank() && body.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "title or body is required"))
            return
        }
        // A missing or non-object data becomes empty, so the tap then carries only the
        // push_notification_* extras.
        val notificationId = notify(context, title, body, params.optJSONObject("data") ?: JSONObject())
        cb(BridgeResponse.success(id, JSONObject().put("shown", true).put("notificationId", notificationId)))
    }

    fun checkFcmAvailability(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        // Any status other than SUCCESS is passed back as its raw code, with available false.
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        cb(BridgeResponse.success(id, JSONObject().apply {
            put("available", status == ConnectionResult.SUCCESS)
            put("status", status)
        }))
    }

    fun setPersistentToken(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val token = params.optString("token", "")
        if (token.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "token is required"))
            return
        }
        // apply updates the in-memory preferences at once, so the service started next already
        // reads the new token.
        prefs.edit().putString(KEY_TOKEN, token).apply()
        PersistentPushService.start(context)
        cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    fun clearPersistentToken(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        // Only the token is removed; the stored WebSocket URL stays.
        prefs.edit().remove(KEY_TOKEN).apply()
        PersistentPushService.stop(context)
        cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    fun isBatteryOptimized(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // optimized is true when the app is not exempt from battery optimisation.
        val optimized = !pm.isIgnoringBatteryOptimizations(context.packageName)
        cb(BridgeResponse.success(id, JSONObject().put("optimized", optimized)))
    }

    fun requestBatteryWhitelist(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        // NEW_TASK is needed because context need not be an Activity; requested true means only
        // that the screen was launched, not that the user agreed.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        cb(BridgeResponse.success(id, JSONObject().put("requested", true)))
    }

    companion object {
        const val PREFS_NAME = "cc.garterex.push"
        const val KEY_WS_URL = "push_ws_url"
        const val KEY_TOKEN = "push_persistent_token"
        private const val CHANNEL_ID = "push_default"
        private var nextNotificationId = 1000

        /**
         * Posts a push notification; its tap opens MainActivity with push_notification_tap, the
         * title, the body and each data entry as extras. Answers the notification's id.
         */
        @Synchronized
        fun notify(context: Context, title: String, body: String, data: JSONObject): Int {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An existing channel with this id is left in place, so this can run on every
                // notify.
                nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH))
            }
            val notificationId = nextNotificationId++
            val tap = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Values become strings, e.g. {"count": 3} gives extra count = "3"; the
                // push_notification_* extras are put afterwards, so they overwrite data keys with
                // the same names.
                data.keys().forEach { key -> putExtra(key, data.get(key).toString()) }
                putExtra("push_notification_tap", true)
                putExtra("push_notification_title", title)
                putExtra("push_notification_body", body)
            }
            // The notification id doubles as the request code, so with FLAG_UPDATE_CURRENT
            // notifications 1000 and 1001 keep their own extras instead of one replacing the
            // other.
            val pendingIntent = PendingIntent.getActivity(context, notificationId, tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            // The same id is returned, which is the notificationId that showLocal hands back to
            // the page.
            nm.notify(notificationId, notification)
            return notificationId
        }
    }
}
