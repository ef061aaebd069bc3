// Stand-in for WebRTC (org.webrtc.MediaStream); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** A stream of tracks (Plan B). This stand-in runs Unified Plan only and never delivers one. */
public class MediaStream {
}
