/*
 * Posts and clears incoming-call notifications, and plays a looping ringtone with vibration. Each
 * request is answered through a completion callback with a BridgeResponse JSON object.
 * reportIncoming records the call in a map shared by all instances, makes sure the high-importance
 * channel exists, and posts an ongoing notification whose three PendingIntents open MainActivity
 * with the call details. reportEnded removes the entry and cancels that notification by the same
 * tag and callId-derived id. startRinging and stopRinging do not touch the notification; they
 * share activeRingtone, the vibrator and a main-thread Handler that holds the 60-second auto-stop.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cc.garterex.lecy.MainActivity
import java.util.UUID
import org.json.JSONObject

class CallService(private val context: Context) {

    companion object {
        private const val TAG = "CallService"
        const val CHANNEL_ID = "call_incoming"
        private const val NOTIFICATION_TAG = "incoming_call"
        const val ACTION_ANSWER = "cc.garterex.lecy.CALL_ANSWER"
        const val ACTION_DECLINE = "cc.garterex.lecy.CALL_DECLINE"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_CALLER_ID = "caller_id"
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_ROOM_ID = "roomId"
        const val EXTRA_HAS_VIDEO = "hasVideo"
        const val EXTRA_SERVICE = "service"
        const val EXTRA_AGORA = "agora"

        /**
         * Lives in the companion, so every CallService instance sees the same calls; entries are
         * added by reportIncoming and removed by reportEnded or by a failed post.
         */
        private val activeCalls = mutableMapOf<String, String>() // callId -> callerName

        fun hasActiveCalls(): Boolean = activeCalls.isNotEmpty()

        /**
         * The same callId always yields the same id, which is how reportEnded cancels the exact
         * notification reportIncoming posted.
         */
        private fun notificationId(callId: String): Int = callId.hashCode()
    }

    var onEvent: ((String, JSONObject) -> Unit)? = null

    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    private val mainHandler = Handler(Looper.getMainLooper())

    fun reportIncoming(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val callerName = params.optString("callerName", "Unknown")
        val hasVideo = params.optBoolean("hasVideo", false)
        val roomId = params.optString("roomId", "")
        val callerId = params.optString("callerId", "")
        // A missing or blank callId becomes a random UUID; it is returned in the response because
        // the caller needs it to end the call later.
        val callId = params.optString("callId", "").ifBlank { UUID.randomUUID().toString() }
        val service = params.optString("service", "")
        val agora = params.optString("agora", "")

        Log.d(TAG, "reportIncoming: callId=$callId callerName=$callerName roomId=$roomId hasVideo=$hasVideo service=$service agoraLen=${agora.length}")

        // Registered before posting so hasActiveCalls is already true while the notification is
        // built; the failure branch below undoes it.
        activeCalls[callId] = callerName

        // Create notification channel
        createNotificationChannel()

        // Example: params {"callerName":"Ann"} gives a random callId, empty roomId, service and
        // agora, and hasVideo false, so the notification reads "Incoming Audio Call" and carries
        // no agora extra.
        if (!showIncomingNotification(callId, callerId, callerName, roomId, hasVideo, service, agora)) {
            activeCalls.remove(callId)
            completion(BridgeResponse.error(id, "PERMISSION_DENIED", "Notifications are not allowed"))
            return
        }

        Log.d(TAG, "reportIncoming: notification posted for callId=$callId")

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("callId", callId)
        }))
    }

    fun reportEnded(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val callId = params.optString("callId", "")
        if (callId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAM", "callId is required"))
            return
        }

        // Removing or cancelling an unknown callId does nothing, so ending a call twice still
        // reports success.
        activeCalls.remove(callId)

        // Cancel notification
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG, notificationId(callId))

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("callId", callId)
            put("ended", true)
        }))
    }

    fun startRinging(id: String, completion: (JSONObject) -> Unit) {
        Log.d(TAG, "startRinging called")
        // Stops any earlier ring first, so only one ringtone and one vibration run at a time and
        // an older auto-stop timer cannot cut the new ring short.
        stopRingingInternal()

        // Play default ringtone
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        activeRingtone = RingtoneManager.getRingtone(context, ringtoneUri)
        activeRingtone?.isLooping = true
        activeRingtone?.play()

        // Vibrate pattern: 1s on, 500ms off
        val pattern = longArrayOf(0, 1000, 500, 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(pattern, 0)
        }

        // Auto-stop after 60 seconds
        mainHandler.postDelayed({ stopRingingInternal() }, 60000)

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("ok", true)
        }))
    }

    fun stopRinging(id: String, completion: (JSONObject) -> Unit) {
        Log.d(TAG, "stopRinging called")
        stopRingingInternal()

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("ok", true)
        }))
    }

    /**
     * Set only by startRinging and cleared by stopRingingInternal; null means nothing is ringing.
     */
    private var activeRingtone: Ringtone? = null

    private fun stopRingingInternal() {
        // A null token removes every callback this handler has posted, which here is just the
        // pending 60-second auto-stop.
        mainHandler.removeCallbacksAndMessages(null)
        activeRingtone?.stop()
        activeRingtone = null
        vibrator?.cancel()
    }

    /**
     * Called on every reportIncoming. Android keeps a channel's sound and vibration from its first
     * creation, so changes made here later do not reach devices that already have the channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                CHANNEL_ID,
                "Incoming Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming call notifications"
                setSound(ringtoneUri, audioAttributes)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }
    }

    private fun showIncomingNotification(
        callId: String,
        callerId: String,
        callerName: String,
        roomId: String,
        hasVideo: Boolean,
        service: String = "",
        agora: String = "",
    ): Boolean {
        val notifId = notificationId(callId)
        // FLAG_IMMUTABLE keeps the extras fixed once the PendingIntent is handed to the system;
        // FLAG_UPDATE_CURRENT refreshes the extras when a matching PendingIntent already exists.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Answer action — opens MainActivity with answer intent
        val answerIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_ANSWER
            // With SINGLE_TOP, a MainActivity already on top gets the intent through onNewIntent
            // instead of a second instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_ROOM_ID, roomId)
            putExtra(EXTRA_HAS_VIDEO, hasVideo)
            putExtra(EXTRA_SERVICE, service)
            // agora is added only when non-blank, so the receiver sees it absent rather than
            // empty.
            if (agora.isNotBlank()) putExtra(EXTRA_AGORA, agora)
            putExtra("type", "call.answered")
        }
        // Request codes notifId+1, +2 and +3 keep the three PendingIntents apart. Example: notifId
        // 100 gives 101, 102 and 103; near Int.MAX_VALUE the sum wraps to a negative code.
        val answerPendingIntent = PendingIntent.getActivity(
            context, notifId + 1, answerIntent, pendingFlags
        )

        // Decline action — opens MainActivity with decline intent
        val declineIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_DECLINE
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_ROOM_ID, roomId)
            putExtra(EXTRA_HAS_VIDEO, hasVideo)
            putExtra(EXTRA_SERVICE, service)
            if (agora.isNotBlank()) putExtra(EXTRA_AGORA, agora)
            putExtra("type", "call.declined")
        }
        val declinePendingIntent = PendingIntent.getActivity(
            context, notifId + 2, declineIntent, pendingFlags
        )

        // Full-screen intent, also used as the content intent
        val fullScreenIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra("type", "call.incoming")
            putExtra(EXTRA_HAS_VIDEO, hasVideo)
            putExtra(EXTRA_ROOM_ID, roomId)
            putExtra(EXTRA_SERVICE, service)
            if (agora.isNotBlank()) putExtra(EXTRA_AGORA, agora)
        }
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, notifId + 3, fullScreenIntent, pendingFlags
        )

        val callTypeText = if (hasVideo) "Video Call" else "Audio Call"

        // Call details attached to the notification extras
        val notificationExtras = Bundle().apply {
            putString(EXTRA_CALL_ID, callId)
            putString(EXTRA_CALLER_ID, callerId)
            putString(EXTRA_CALLER_NAME, callerName)
            putString(EXTRA_ROOM_ID, roomId)
            putBoolean(EXTRA_HAS_VIDEO, hasVideo)
            putString(EXTRA_SERVICE, service)
            if (agora.isNotBlank()) putString(EXTRA_AGORA, agora)
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(callerName)
            .setContentText("Incoming $callTypeText")
            .setContentIntent(fullScreenPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .addAction(android.R.drawable.ic_menu_call, "Answer", answerPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePendingIntent)
            .addExtras(notificationExtras)
            .build()

        // Posting can throw SecurityException when notification permission is missing; false
        // tells reportIncoming that nothing is shown.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, notifId, notification)
        } catch (e: SecurityException) {
            return false
        }
        return true
    }
}
