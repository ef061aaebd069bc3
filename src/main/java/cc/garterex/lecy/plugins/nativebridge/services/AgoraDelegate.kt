/*
 * Declares the Agora call operations. Every method except destroy takes a request id, JSON params
 * and a completion callback that receives a JSON response.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject

/**
 * Common interface for Agora call operations.
 */
interface AgoraDelegate {
    /**
     * Each completion receives a JSON object, and callers forward that object as their reply to
     * the request id.
     */
    fun join(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun leave(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setVideoView(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun removeVideoView(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun muteLocalVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun muteLocalAudio(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun enableSpeakerphone(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    /**
     * Takes no id or completion, so teardown reports no result.
     */
    fun destroy()
}
