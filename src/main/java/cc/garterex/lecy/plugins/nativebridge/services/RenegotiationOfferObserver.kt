package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Observer for the renegotiation offer; sets it as local description and emits localOffer.
 */
internal class RenegotiationOfferObserver(
    private val pc: PeerConnection,
    private val delegate: NativeRTCDelegateImpl
) : SdpObserver {
    /**
     * The offer is only emitted after setLocalDescription succeeds; a failure to create or apply
     * it is dropped silently, so no localOffer event follows.
     */
    override fun onCreateSuccess(sdp: SessionDescription) {
        // Emits the local offer once it has been applied
        pc.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                delegate.onEvent("call.nativeRtc.localOffer", JSONObject().apply {
                    put("sdp", sdp.description)
                })
            }
            override fun onCreateSuccess(description: SessionDescription?) { }
            override fun onCreateFailure(error: String?) { }
            override fun onSetFailure(error: String?) { }
        }, sdp)
    }
    /**
     * This observer only receives the createOffer result, so set callbacks never fire here.
     */
    override fun onSetSuccess() { }
    override fun onCreateFailure(error: String?) { }
    override fun onSetFailure(error: String?) { }
}
