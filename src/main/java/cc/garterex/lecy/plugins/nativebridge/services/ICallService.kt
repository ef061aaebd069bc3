/*
 * Defines the call-control contract a bridge drives. Each operation takes a request id and JSON
 * params and answers by invoking its completion with a JSON response, while onEvent carries
 * unsolicited events by name and payload. Camera switching, frame removal and teardown have
 * defaults.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONException
import org.json.JSONObject

interface ICallService {
    var onEvent: ((eventName: String, payload: JSONObject) -> Unit)?

    fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setMic(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setSpeaker(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    @Throws(InterruptedException::class, JSONException::class)
    fun hangup(id: String, params: JSONObject, completion: (JSONObject) -> Unit)

    /**
     * Default answers at once with success and {ok: true}, ignoring params, so implementations
     * need not override it.
     */
    @Throws(JSONException::class)
    fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    fun setVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    fun setVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit)
    @Throws(JSONException::class)
    fun removeVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    @Throws(InterruptedException::class)
    fun destroy() {}
}
