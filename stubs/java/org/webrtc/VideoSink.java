// Stand-in for WebRTC (org.webrtc.VideoSink); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** Something that shows video frames. No frames are produced on this JVM, so it has no methods here. */
public interface VideoSink {
}
