// Stand-in for WebRTC (org.webrtc.EglBase); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** Holder of the shared GL context; no EGL context can be made on this JVM, so it is only a handle. */
public class EglBase {
    /** The handle passed to renderers and codec factories. */
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
