// Stand-in for WebRTC (org.webrtc.CapturerObserver); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** How a capturer tells its video source that capture started or stopped. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
