package cc.garterex.lecy

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import cc.garterex.lecy.plugins.nativebridge.NativeBridgePlugin
import cc.garterex.lecy.plugins.nativebridge.services.LaunchDataQueue

import org.json.JSONObject

/**
 * Classifies an incoming launch Intent (from a call intent, notification tap or
 * deep link) and queues it in [LaunchDataQueue].
 * When something was queued, the plugin's new-intent event fires so JS can drain the queue.
 */
object LaunchIntentHandler {
    private const val TAG = "LaunchIntentHandler"

    fun handle(context: Context, intent: Intent?) {
        if (intent == null) {
            Log.d(TAG, "null intent")
            return
        }
        val extras = intent.extras
        val hasCallId = intent.hasExtra("call_id")
        val notifTap = extras?.getBoolean("push_notification_tap", false)
        val action = intent.action
        Log.d(TAG, "hasCallId=$hasCallId hasNotifTap=$notifTap action=$action")

        // Several branches can queue data for one intent, but the event is emitted at most once.
        var shouldNotify = false

        // ---- 1. Call intent (call_id) ----
        // Classification fields are read from the intent extras.
        if (intent.hasExtra("call_id")) {
            val callIdValue = intent.getStringExtra("call_id") ?: ""
            // A present but blank call_id queues nothing and does not count as a queued call.
            if (callIdValue.isNotBlank()) {
                queueCallIntent(context, intent, callIdValue, extras)
                shouldNotify = true
            }
        }
        // Captured before the later branches change shouldNotify, so the fallback check depends
        // only on the call branch.
        val callQueued = shouldNotify

        // ---- 2. Push notification tap (FCM) ----
        if (extras != null) {
            val notifTapValue = extras.getBoolean("push_notification_tap", false)
            val hasMessageId = extras.containsKey("google.message_id")
            // An FCM tap is recognised by either the explicit flag or the presence of
            // google.message_id.
            if (notifTapValue || hasMessageId) {
                if (queueNotificationTap(extras, intent)) shouldNotify = true
            }
        }

        // ---- 3. Deep link (travelnote://) ----
        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data
            if (uri != null && uri.scheme == "travelnote") {
                val url = uri.toString()
                Log.d(TAG, "deeplink url=$url")
                val data = JSONObject().apply {
                    put("type", "deeplink.open")
                    put("url", url)
                }
                LaunchDataQueue.enqueue(data)
                shouldNotify = true
            }
        }

        // ---- Fallback: check for an active incoming-call notification ----
        // Only when no call intent was queued above.
        if (!callQueued && queueActiveCallNotification(context)) {
            shouldNotify = true
        }

        // Notify JS only when something was queued from the intent
        if (shouldNotify) {
            NativeBridgePlugin.instance?.emitNewIntentEvent()
        }
    }

    private fun queueCallIntent(context: Context, intent: Intent, callId: String, extras: Bundle?) {
        val callerId = intent.getStringExtra("caller_id") ?: ""
        val callerName = intent.getStringExtra("caller_name") ?: ""
        val roomId = intent.getStringExtra("roomId") ?: ""
        val hasVideo = intent.getBooleanExtra("hasVideo", false)
        val service = intent.getStringExtra("service") ?: ""
        val agora = intent.getStringExtra("agora") ?: ""

        // Resolve call event type from intent action or extras
        val type = when {
            // The intent action takes priority over a "type" extra. Any other or missing type is
            // treated as call.incoming.
            intent.action == "cc.garterex.lecy.CALL_ANSWER" -> "call.answered"
            intent.action == "cc.garterex.lecy.CALL_DECLINE" -> "call.declined"
            else -> when (extras?.getString("type")) {
                "call.answered" -> "call.answered"
                "call.declined" -> "call.declined"
                else -> "call.incoming"
            }
        }

        Log.d(TAG, "type=$type callId=$callId callerId=$callerId roomId=$roomId hasVideo=$hasVideo")

        // Cancel incoming call notification for non-incoming events
        if (type != "call.incoming") {
            // The tag and id must match how the incoming-call notification is posted: tag
            // "incoming_call" and id callId.hashCode(). Otherwise the cancel does nothing.
            NotificationManagerCompat.from(context)
                .cancel("incoming_call", callId.hashCode())
        }

        // Queue for JS
        LaunchDataQueue.enqueue(JSONObject().apply {
            put("type", type)
            put("callId", callId)
            put("callerId", callerId)
            put("callerName", callerName)
            put("roomId", roomId)
            put("hasVideo", hasVideo)
            // Optional fields are left out entirely when blank, rather than sent as empty strings.
            if (service.isNotBlank()) put("service", service)
            if (agora.isNotBlank()) put("agora", agora)
        })
    }

    /** Returns true if the tap was queued rather than sent to JS directly. */
    private fun queueNotificationTap(extras: Bundle, intent: Intent): Boolean {
        // Explicit push_notification_* keys win over FCM's gcm.notification.* keys. If both are
        // absent, the value is "".
        val title = extras.getString("push_notification_title")
            ?: extras.getString("gcm.notification.title") ?: ""
        val body = extras.getString("push_notification_body")
            ?: extras.getString("gcm.notification.body") ?: ""

        val dataJson = JSONObject()
        for (key in extras.keySet()) {
            // Null extras are skipped. Other values are put as-is, so Bundle or array values
            // depend on how JSONObject handles them.
            val value = extras[key] ?: continue
            dataJson.put(key, value)
        }

        // Emit directly when a listener is registered for the event
        val plugin = NativeBridgePlugin.instance
        // Otherwise (JS is not listening yet, e.g. on a cold start) the tap is queued, so JS sees
        // it one way only.
        val queued = if (plugin != null && plugin.hasRegisteredEvent("push.notificationTapped")) {
            plugin.emitBridgeEvent("push.notificationTapped", JSONObject().apply {
                put("title", title)
                put("body", body)
                put("data", dataJson)
            })
            false
        } else {
            // Queue for JS
            LaunchDataQueue.enqueue(JSONObject().apply {
                put("type", "notification.tap")
                put("title", title)
                put("body", body)
                put("data", dataJson)
            })
            true
        }

        // Removing the markers stops the same intent from being queued as a tap again if it is
        // handled a second time. This only changes this Intent object.
        intent.removeExtra("push_notification_tap")
        intent.removeExtra("google.message_id")
        return queued
    }

    /**
     * Fallback: if the notification manager still shows an incoming-call notification,
     * extract its extras and queue a call.incoming event in LaunchDataQueue.
     *
     * Returns true if an active call notification was found and queued.
     */
    private fun queueActiveCallNotification(context: Context): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as? NotificationManager ?: return false
        // getActiveNotifications exists from API 23; only the first notification tagged
        // incoming_call is used.
        val active = nm.activeNotifications ?: return false
        val callNotif = active.find { it.tag == "incoming_call" } ?: return false
        val extras = callNotif.notification.extras
        val callId = extras.getString("call_id") ?: ""
        if (callId.isBlank()) return false

        Log.d(TAG, "active call notification found, queuing as incoming callId=$callId")
        val service = extras.getString("service") ?: ""
        val agora = extras.getString("agora") ?: ""
        LaunchDataQueue.enqueue(JSONObject().apply {
            put("type", "call.incoming")
            put("callId", callId)
            put("callerId", extras.getString("caller_id") ?: "")
            put("callerName", extras.getString("caller_name") ?: "")
            put("roomId", extras.getString("roomId") ?: "")
            put("hasVideo", extras.getBoolean("hasVideo", false))
            if (service.isNotBlank()) put("service", service)
            if (agora.isNotBlank()) put("agora", agora)
        })
        return true
    }
}
