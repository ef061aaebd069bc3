/*
 * Handles the result of creating the first offer. The created description is applied as the peer
 * connection's local description, and only after that succeeds is its SDP text sent to the
 * delegate as a localOffer event.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Observer for createOffer; sets local description and emits localOffer.
 */
internal class InitialOfferObserver(
    private val pc: PeerConnection,
    private val delegate: NativeRTCDelegateImpl
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {
        // Emits the local offer once it has been applied
        pc.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // The payload holds only the SDP text with no type field, unlike the localAnswer
                // event, which also sends type "answer".
                delegate.onEvent("call.nativeRtc.localOffer", JSONObject().apply {
                    put("sdp", sdp.description)
                })
            }
            override fun onCreateSuccess(description: SessionDescription?) { }
            override fun onCreateFailure(error: String?) { }
            override fun onSetFailure(error: String?) { }
        }, sdp)
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) { }
    override fun onSetFailure(error: String?) { }
}
