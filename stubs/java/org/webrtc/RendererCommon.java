// Stand-in for WebRTC (org.webrtc.RendererCommon); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** Renderer types. */
public class RendererCommon {
    /** Renderer callbacks; no frame is ever rendered here, so none are called. The app passes null. */
    public interface RendererEvents {
    }
}
