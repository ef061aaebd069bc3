// Stand-in for WebRTC (org.webrtc.MediaConstraints); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** Constraints for sources and offers; the app passes empty ones and the stand-in reads none. */
public class MediaConstraints {
}
