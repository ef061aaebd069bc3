// Stand-in for WebRTC (org.webrtc.AudioSource); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** The microphone source behind local audio tracks. */
public class AudioSource {
    AudioSource() {
    }

    /** The stand-in holds no native source to free. */
    public void dispose() {
    }
}
