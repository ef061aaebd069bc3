/*
 * Fronts an Agora-based call implementation for a bridge in which every call carries a request id,
 * JSON params and a completion callback, and either forwards to a lazily built delegate or answers
 * with an error response. Only join can create the delegate, and it does so by reflection after
 * confirming the SDK class exists and an appId is set, so the other calls need a successful join
 * first. Events from the delegate are relayed through onEvent, and changing the appId through
 * configure tears the delegate down.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

class AgoraService(private val activity: Activity) {

    /**
     * Read only when an event fires, through the lambda handed to the delegate, so it can be set
     * or replaced after the delegate exists.
     */
    var onEvent: ((type: String, payload: JSONObject) -> Unit)? = null

    private var appId: String = ""

    private val mainHandler = Handler(Looper.getMainLooper())
    private var delegate: AgoraDelegate? = null

    companion object {
        /**
         * Null means not yet checked; the first call stores the lookup result and later calls
         * reuse it.
         */
        private var sdkAvailable: Boolean? = null

        // Cached check whether the Agora SDK classes are present at runtime
        fun isAgoraSdkAvailable(): Boolean {
            if (sdkAvailable == null) {
                sdkAvailable = try {
                    Class.forName("io.agora.rtc2.RtcEngine"); true
                } catch (_: ClassNotFoundException) {
                    false
                }
            }
            return sdkAvailable == true
        }
    }

    fun configure(appId: String) {
        Log.w("AgoraDebug", "AgoraService.configure appId='$appId' len=${appId.length}")
        // Example: configure("a") then configure("b") destroys the current delegate so the next
        // join builds one with "b", while configure("a") again keeps it.
        if (this.appId != appId) {
            delegate?.destroy()
            delegate = null
        }
        this.appId = appId
    }

    fun join(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A null result means ensureDelegate has already answered through completion.
        val delegate = ensureDelegate(id, completion) ?: return
        delegate.join(id, params, completion)
    }

    fun leave(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // These calls never create a delegate, so before a successful join they report
        // NOT_AVAILABLE even when the SDK is present.
        val delegate = this.delegate ?: return notAvailable(id, completion)
        delegate.leave(id, params, completion)
    }

    fun muteLocalAudio(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val delegate = this.delegate ?: return notAvailable(id, completion)
        delegate.muteLocalAudio(id, params, completion)
    }

    fun muteLocalVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val delegate = this.delegate ?: return notAvailable(id, completion)
        delegate.muteLocalVideo(id, params, completion)
    }

    fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val delegate = this.delegate ?: return notAvailable(id, completion)
        delegate.switchCamera(id, params, completion)
    }

    fun enableSpeakerphone(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val delegate = this.delegate ?: return notAvailable(id, completion)
        delegate.enableSpeakerphone(id, params, completion)
    }

    fun setVideoView(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val delegate = this.delegate ?: return notAvailable(id, completion)
        delegate.setVideoView(id, params, completion)
    }

    fun removeVideoView(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val delegate = this.delegate ?: return notAvailable(id, completion)
        delegate.removeVideoView(id, params, completion)
    }

    /**
     * The next join builds a fresh delegate with the current appId.
     */
    fun destroy() {
        delegate?.destroy()
        delegate = null
    }

    private fun ensureDelegate(id: String, completion: (JSONObject) -> Unit): AgoraDelegate? {
        // An existing delegate is reused without repeating the SDK or appId checks.
        delegate?.let { return it }
        if (!isAgoraSdkAvailable()) {
            notAvailable(id, completion); return null
        }
        if (appId.isBlank()) {
            completion(BridgeResponse.error(id, "NOT_CONFIGURED", "Agora appId not set")); return null
        }
        Log.w("AgoraDebug", "ensureDelegate creating with appId='$appId' len=${appId.length}")
        // The implementation is created by reflection so builds without the Agora SDK still work
        return try {
            val cls = Class.forName("cc.garterex.lecy.plugins.nativebridge.services.AgoraDelegateImpl")
            // The lookup needs a public constructor taking exactly (Activity, String, Handler,
            // Function2); the lambda passed below fills the Function2 slot.
            val ctor = cls.getConstructor(
                Activity::class.java,
                String::class.java,
                Handler::class.java,
                Function2::class.java
            )
            val instance = ctor.newInstance(activity, appId, mainHandler, { eventType: String, eventPayload: JSONObject ->
                onEvent?.invoke(
                    eventType,
                    eventPayload
                )
            }) as AgoraDelegate
            delegate = instance
            instance
        } catch (_: Exception) {
            notAvailable(id, completion)
            null
        }
    }

    private fun notAvailable(id: String, completion: (JSONObject) -> Unit) {
        completion(BridgeResponse.error(id, "NOT_AVAILABLE", "Agora SDK not included in this build"))
    }
}
