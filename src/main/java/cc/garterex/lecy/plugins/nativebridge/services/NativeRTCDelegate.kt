/*
 * Declares the commands that the reflectively built delegate must implement, so
 * NativeRTCCallService can cast the new instance to this type and call it directly. Each command
 * takes a request id, a JSON parameter object and a completion callback that receives the JSON
 * response. destroy takes no arguments and is called before the service drops its reference. The
 * @Throws annotations match those on the service's corresponding methods.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONException
import org.json.JSONObject

/**
 * Internal contract for the RTC delegate so reflection stays type-safe.
 * Implemented by [NativeRTCDelegateImpl] when the WebRTC SDK is available.
 */
interface NativeRTCDelegate {
    fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    @Throws(InterruptedException::class, JSONException::class)
    fun hangup(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setSpeaker(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setMic(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    @Throws(JSONException::class)
    fun removeVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    @Throws(JSONException::class)
    fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    /**
     * Used only by the service's signaling setters, which sit outside ICallService.
     */
    fun setRemoteDescription(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun addIceCandidate(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    @Throws(InterruptedException::class)
    fun destroy()
}
