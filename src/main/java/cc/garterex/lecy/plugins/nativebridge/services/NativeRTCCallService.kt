/*
 * Runs call commands against a WebRTC delegate that is built at runtime by reflection, so this
 * code never refers to the implementation class directly. start is the only method that creates
 * the delegate, through ensureDelegate. Every other command uses whatever delegate start left in
 * place, and answers NOT_AVAILABLE when none exists, except removeVideoFrame and switchCamera,
 * which report success. destroy clears the delegate, so the next start builds a new one.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject

/**
 * WebRTC P2P calling service.
 *
 * Hybrid design: this class holds no WebRTC types, so it compiles even when the
 * WebRTC SDK is excluded from the build. The actual RTC delegate is discovered
 * via reflection at runtime:
 *  - If `org.webrtc.*` is on the classpath, [NativeRTCDelegateImpl] is loaded
 *    and used for the real P2P media layer.
 *  - Otherwise every RTC method returns a `NOT_AVAILABLE` error.
 */
class NativeRTCCallService(private val activity: Activity) : ICallService {

    private val mainHandler = Handler(Looper.getMainLooper())
    override var onEvent: ((String, JSONObject) -> Unit)? = null

    /**
     * Null until a start builds it, and null again after destroy; every command reads this shared
     * reference.
     */
    private var delegate: NativeRTCDelegate? = null

    /**
     * Returns the cached delegate or builds one. If the SDK is missing, or lookup, construction or
     * the cast throws, it answers completion with NOT_AVAILABLE and returns null, so callers must
     * not answer again.
     */
    private fun ensureDelegate(id: String, completion: (JSONObject) -> Unit): NativeRTCDelegate? {
        delegate?.let { return it }
        if (!isSdkAvailable()) {
            notAvailable(id, completion)
            return null
        }
        try {
            val implClass = Class.forName("cc.garterex.lecy.plugins.nativebridge.services.NativeRTCDelegateImpl")
            // The implementation must expose exactly this public constructor, taking an Activity,
            // a Handler and a Function2; a two-argument Kotlin lambda is a Function2.
            val ctor = implClass.getConstructor(
                Activity::class.java,
                Handler::class.java,
                Function2::class.java,
            )
            // The event lambda reads onEvent each time an event fires, so a listener set or
            // replaced after construction still receives events.
            val created = ctor.newInstance(
                activity,
                mainHandler,
                { e: String, data: JSONObject -> onEvent?.invoke(e, data) },
            ) as NativeRTCDelegate
            delegate = created
            return created
        } catch (e: Exception) {
            notAvailable(id, completion)
            return null
        }
    }

    override fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // On a null delegate, ensureDelegate has already sent the error, so nothing further runs.
        ensureDelegate(id, completion)?.start(id, params, completion)
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun hangup(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // hangup never creates a delegate, so a hangup before any start gets NOT_AVAILABLE.
        delegate?.hangup(id, params, completion) ?: notAvailable(id, completion)
    }

    override fun setSpeaker(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        delegate?.setSpeaker(id, params, completion) ?: notAvailable(id, completion)
    }

    override fun setMic(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        delegate?.setMic(id, params, completion) ?: notAvailable(id, completion)
    }

    override fun setVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        delegate?.setVideo(id, params, completion) ?: notAvailable(id, completion)
    }

    override fun setVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        delegate?.setVideoFrame(id, params, completion) ?: notAvailable(id, completion)
    }

    @Throws(JSONException::class)
    override fun removeVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Copying the property into a local keeps the null check and the call on the same
        // instance; with no delegate, removal counts as already done.
        val d = delegate
        if (d != null) d.removeVideoFrame(id, params, completion)
        else completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    @Throws(JSONException::class)
    override fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val d = delegate
        // Without a delegate there is no camera to switch, so this reports success rather than an
        // error.
        if (d != null) d.switchCamera(id, params, completion)
        else completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    // Signaling-driven setters, not part of ICallService.
    fun setRemoteDescription(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        delegate?.setRemoteDescription(id, params, completion) ?: notAvailable(id, completion)
    }

    fun addIceCandidate(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        delegate?.addIceCandidate(id, params, completion) ?: notAvailable(id, completion)
    }

    @Throws(InterruptedException::class)
    override fun destroy() {
        delegate?.destroy()
        // Clearing the reference makes later commands fail with NOT_AVAILABLE until the next
        // start.
        delegate = null
    }

    private fun notAvailable(id: String, completion: (JSONObject) -> Unit) {
        completion(BridgeResponse.error(id, "NOT_AVAILABLE", "WebRTC SDK not included in this build"))
    }

    companion object {
        /**
         * Shared by all instances; null means the classpath has not been probed yet.
         */
        private var sdkAvailable: Boolean? = null

        /** True only when the WebRTC SDK is on the runtime classpath; the result is cached. */
        fun isSdkAvailable(): Boolean {
            val cached = sdkAvailable
            if (cached != null) return cached
            val ok = try {
                // Only this class is probed; its presence is taken to mean the whole SDK is
                // present.
                Class.forName("org.webrtc.PeerConnectionFactory")
                true
            } catch (_: ClassNotFoundException) {
                false
            }
            sdkAvailable = ok
            return ok
        }
    }
}
