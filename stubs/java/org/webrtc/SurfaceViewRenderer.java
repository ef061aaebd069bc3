// Stand-in for WebRTC (org.webrtc.SurfaceViewRenderer); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import android.view.SurfaceView;

/** A SurfaceView that video tracks can draw into once initialised; release allows a new init. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;

    public SurfaceViewRenderer(android.content.Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) throw new IllegalStateException("Already initialized");
        initialized = true;
    }

    public void release() {
        initialized = false;
    }
}
