// Stand-in for WebRTC (org.webrtc.DataChannel); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** A data channel. This stand-in negotiates no data channels and never delivers one. */
public class DataChannel {
}
