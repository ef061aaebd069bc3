/*
 * Routes call commands from the bridge to one of two call backends and translates their events
 * into a shared call.* event vocabulary. start picks the backend from params.service and records
 * it as active. The other control methods forward to that active backend, or answer without one.
 * hangup moves the active backend into lastService so a later removeVideoFrame can still reach it.
 * Assigning onEvent installs translating wrappers on both backends.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.util.Log
import org.json.JSONObject

class CallDispatcher(activity: Activity) {
    /**
     * Lazy, but the onEvent setter and destroy both touch it, so either one creates it even if no
     * agora call was started.
     */
    private val agoraAdapter: AgoraCallAdapter by lazy { AgoraCallAdapter(AgoraService(activity)) }
    val nativeRtcService: NativeRTCCallService by lazy { NativeRTCCallService(activity) }

    /**
     * The backend of the current call; lastService holds the one just hung up and is cleared by
     * the next start or by destroy.
     */
    private var activeService: ICallService? = null
    private var lastService: ICallService? = null

    var onEvent: ((String, JSONObject) -> Unit)? = null
        set(value) {
            field = value
            // Assigning null clears both backends' callbacks; otherwise each wrapper renames its
            // backend's events and passes unrecognised names through unchanged.
            agoraAdapter.onEvent = value?.let { cb ->
                { event: String, payload: JSONObject ->
                    when (event) {
                        "agora.connectionState" -> cb("call.connectionState", payload)
                        "agora.userJoined" -> cb("call.remoteJoined", payload)
                        "agora.userLeft" -> cb("call.remoteLeft", payload)
                        "agora.userMuteAudio" -> {
                            // Mute events become an enabled flag, e.g. muted true is sent as
                            // {enabled:false}; the other payload fields are dropped.
                            val muted = payload.optBoolean("muted", false)
                            cb("call.remoteAudioState", JSONObject().put("enabled", !muted))
                        }
                        "agora.userMuteVideo" -> {
                            val muted = payload.optBoolean("muted", false)
                            cb("call.remoteVideoState", JSONObject().put("enabled", !muted))
                        }
                        "agora.error" -> cb("call.error", payload)
                        else -> cb(event, payload)
                    }
                }
            }

            // Remote video events from this backend are always reported as enabled true, whatever
            // their payload holds.
            nativeRtcService.onEvent = value?.let { cb ->
                { event: String, payload: JSONObject ->
                    when (event) {
                        "call.nativeRtc.remoteJoined" -> cb("call.remoteJoined", payload)
                        "call.nativeRtc.connectionState" -> cb("call.connectionState", payload)
                        "call.nativeRtc.remoteVideo" -> cb("call.remoteVideoState", JSONObject().put("enabled", true))
                        else -> cb(event, payload)
                    }
                }
            }
        }

    fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Debug log of parameter names only; values may hold credentials
        Log.w("AgoraDebug", "CallDispatcher.start params=${params.keys().asSequence().toList()}")

        // A missing service defaults to agora; e.g. {service:"native"} selects nativeRtcService,
        // and any other value replies BAD_SERVICE without touching activeService.
        val service = params.optString("service", "agora")
        val target: ICallService = when (service) {
            "native" -> nativeRtcService
            "agora" -> {
                val appId = params.optString("appId", "")
                Log.w("AgoraDebug", "CallDispatcher appId len=${appId.length}")
                // With a blank appId, configure is skipped and the adapter is used as it stands.
                if (appId.isNotBlank()) {
                    agoraAdapter.agora.configure(appId)
                }
                agoraAdapter
            }
            else -> {
                completion(BridgeResponse.error(id, "BAD_SERVICE", "Unknown service"))
                return
            }
        }
        // Set before the backend's start runs, so control calls made meanwhile already reach it. A
        // new start replaces the active backend and forgets any hung-up one.
        activeService = target
        lastService = null
        target.start(id, params, completion)
    }

    fun hangup(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val target = activeService
        // Hanging up without an active call still succeeds, so repeated hangups do not return
        // errors.
        if (target == null) {
            completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
            return
        }
        // The dispatcher treats the call as ended before delegating, whatever the backend's hangup
        // reports.
        lastService = target
        activeService = null
        target.hangup(id, params, completion)
    }

    fun setSpeaker(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val target = activeService
        if (target != null) {
            target.setSpeaker(id, params, completion)
        } else {
            completion(BridgeResponse.error(id, "NO_CALL", "No active call"))
        }
    }

    fun setMic(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val target = activeService
        if (target != null) {
            target.setMic(id, params, completion)
        } else {
            completion(BridgeResponse.error(id, "NO_CALL", "No active call"))
        }
    }

    fun setVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val target = activeService
        if (target != null) {
            target.setVideo(id, params, completion)
        } else {
            completion(BridgeResponse.error(id, "NO_CALL", "No active call"))
        }
    }

    fun setVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val target = activeService
        if (target != null) {
            target.setVideoFrame(id, params, completion)
        } else {
            completion(BridgeResponse.error(id, "NO_CALL", "No active call"))
        }
    }

    fun removeVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Falls back to the backend just hung up, so a video view can be removed after hangup;
        // with neither backend set it succeeds without doing anything.
        val target = activeService ?: lastService
        if (target != null) {
            target.removeVideoFrame(id, params, completion)
            return
        }
        completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Unlike the setters, having no active call here is reported as success rather than
        // NO_CALL.
        val target = activeService
        if (target != null) {
            target.switchCamera(id, params, completion)
            return
        }
        completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    @Throws(InterruptedException::class)
    fun destroy() {
        // If a backend's destroy throws, the following steps, including clearing the references,
        // are skipped.
        agoraAdapter.destroy()
        nativeRtcService.destroy()
        activeService = null
        lastService = null
    }
}
