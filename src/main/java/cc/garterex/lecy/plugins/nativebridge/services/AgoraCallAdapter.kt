/*
 * Adapts an AgoraService to ICallService by forwarding each call operation to the matching Agora
 * method with the same id, params and completion. The event listener is stored directly on the
 * wrapped service, and the microphone and camera toggles turn an "enabled" flag into the "muted"
 * flag that the Agora methods read.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject

/**
 * Exposes AgoraService through the ICallService interface
 * (start / hangup / setSpeaker / setMic / etc.).
 */
class AgoraCallAdapter(val agora: AgoraService) : ICallService {
    /**
     * Reads and writes agora.onEvent directly, so the adapter keeps no copy of the listener of its
     * own.
     */
    override var onEvent: ((String, JSONObject) -> Unit)?
        get() = agora.onEvent
        set(value) { agora.onEvent = value }

    override fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit) =
        agora.join(id, params, completion)
    override fun hangup(id: String, params: JSONObject, completion: (JSONObject) -> Unit) =
        agora.leave(id, params, completion)
    override fun setSpeaker(id: String, params: JSONObject, completion: (JSONObject) -> Unit) =
        agora.enableSpeakerphone(id, params, completion)
    override fun setMic(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A missing "enabled" key defaults to true, so muted becomes false.
        val enabled = params.optBoolean("enabled", true)
        // Copies params through a string round trip so the caller's object is not changed. For
        // example, {"enabled": false} becomes a copy with "muted": true added.
        val p = JSONObject(params.toString()).apply { put("muted", !enabled) }
        agora.muteLocalAudio(id, p, completion)
    }
    override fun setVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Same inversion as setMic, applied to local video.
        val enabled = params.optBoolean("enabled", true)
        val p = JSONObject(params.toString()).apply { put("muted", !enabled) }
        agora.muteLocalVideo(id, p, completion)
    }
    override fun setVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) =
        agora.setVideoView(id, params, completion)
    override fun removeVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) =
        agora.removeVideoView(id, params, completion)
    override fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) =
        agora.switchCamera(id, params, completion)
    override fun destroy() = agora.destroy()
}
