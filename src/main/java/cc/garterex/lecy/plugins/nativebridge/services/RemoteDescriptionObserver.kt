/*
 * Finishes a setRemoteDescription request for the bridge. A failed set reports SDP_ERROR. A
 * successful set of any type other than OFFER replies success at once. A remote offer instead
 * leads to creating an answer with empty constraints and applying it as the local description.
 * Only after that local set succeeds are the localAnswer event and the success reply sent.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Observer for setting remote description (offer or answer).
 */
internal class RemoteDescriptionObserver(
    private val type: SessionDescription.Type,
    private val pc: PeerConnection,
    private val completion: (JSONObject) -> Unit,
    private val id: String,
    private val delegate: NativeRTCDelegateImpl
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        // For example, an OFFER needs this side to answer, while an ANSWER completes the exchange,
        // so the request ends here.
        if (type == SessionDescription.Type.OFFER) {
            // Remote offer: create an answer and apply it locally
            pc.createAnswer(object : SdpObserver {
                override fun onCreateSuccess(answerSdp: SessionDescription) {
                    // Emits localAnswer and replies once the answer has been applied
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            // The event goes out before the reply, so the answer SDP is delivered
                            // to the event listener before the request completes.
                            delegate.onEvent("call.nativeRtc.localAnswer", JSONObject().apply {
                                put("sdp", answerSdp.description)
                                put("type", "answer")
                            })
                            completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
                        }
                        override fun onCreateSuccess(description: SessionDescription?) { }
                        override fun onCreateFailure(error: String?) { }
                        override fun onSetFailure(error: String?) {
                            // When libwebrtc gives no message, the named step is used as the error
                            // text.
                            completion(BridgeResponse.error(id, "SDP_ERROR", error ?: "setLocalDescription failed"))
                        }
                    }, answerSdp)
                }
                override fun onSetSuccess() {}
                override fun onCreateFailure(error: String?) {
                    // A failed answer creation ends the request with the same SDP_ERROR code used
                    // for set failures.
                    completion(BridgeResponse.error(id, "SDP_ERROR", error ?: "createAnswer failed"))
                }
                override fun onSetFailure(error: String?) { }
            }, MediaConstraints())
        } else {
            completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
        }
    }
    override fun onCreateFailure(error: String?) { }
    override fun onSetFailure(error: String?) {
        // A null error text is replaced by the step name, so the error message is never null.
        completion(BridgeResponse.error(id, "SDP_ERROR", error ?: "setRemoteDescription failed"))
    }
}
