// Stand-in for WebRTC (org.webrtc.SdpObserver); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** Result of createOffer/createAnswer and setLocal/RemoteDescription, called on the signaling thread. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
