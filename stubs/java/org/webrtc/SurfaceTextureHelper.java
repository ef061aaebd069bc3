// Stand-in for WebRTC (org.webrtc.SurfaceTextureHelper); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/** Owns the capture thread; the capturer does its camera work on this helper's handler. */
public class SurfaceTextureHelper {
    final Handler handler;

    private SurfaceTextureHelper(Handler handler) {
        this.handler = handler;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(new Handler(thread.getLooper()));
    }

    /** Ends the capture thread once the work already posted to it is done. */
    public void dispose() {
        handler.getLooper().quitSafely();
    }
}
