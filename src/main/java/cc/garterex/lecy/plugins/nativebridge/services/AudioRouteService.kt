/*
 * Routes call audio by putting the system AudioManager into communication mode and then either
 * selecting the built-in speaker or returning to the default device. Both methods act
 * synchronously on a freshly fetched AudioManager and answer through the completion callback with
 * a success response keyed by the request id.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.media.AudioManager
import android.os.Build
import org.json.JSONObject

/**
 * 音频路由服务，配置 AudioSession 模式并支持切换扬声器/听筒。
 */
class AudioRouteService(
    private val context: Context
) {

    /**
     * 配置音频会话模式。
     */
    fun configureSession(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // params is ignored here. Only the mode changes, and setSpeaker also relies on this mode.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION)

        val result = JSONObject().apply {
            put("ok", true)
        }
        completion(BridgeResponse.success(id, result))
    }

    /**
     * 切换扬声器或听筒输出。
     */
    fun setSpeaker(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A missing or non-boolean "enabled" reads as false, which routes away from the speaker.
        val enabled = params.optBoolean("enabled", false)
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The mode is set again so that speaker routing works even if configureSession was never
        // called.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (enabled) {
                // If no built-in speaker is listed, routing is left unchanged, but the response
                // still echoes enabled as true.
                am.availableCommunicationDevices
                    .firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
            } else {
                // Clearing hands the choice of output device back to the system.
                am.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = enabled
        }

        val result = JSONObject().apply {
            put("enabled", enabled)
        }
        completion(BridgeResponse.success(id, result))
    }
}
