// Stand-in for WebRTC (org.webrtc.VideoSource); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** A video source fed by a capturer; it records whether its capturer is running. */
public class VideoSource {
    private volatile boolean capturing;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource() {
    }

    /** The stand-in holds no native source to free. */
    public void dispose() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
