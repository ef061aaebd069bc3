/*
 * Places and removes WebRTC video renderers over the activity's content view in answer to bridge
 * requests. Tracks and the camera capturer are fetched through the supplied functions on each
 * call, so newly created ones are picked up. View changes are posted to the main handler. Each
 * view field holds the renderer now attached to its track, and every new renderer is initialized
 * on the shared EGL context.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.os.Handler
import android.widget.FrameLayout
import org.json.JSONObject
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * NativeRTC Video ViewManager
 * Implements setVideoFrame, removeVideoFrame, switchCamera
 */
internal class NativeRTCVideoViewManager(
    private val activity: Activity,
    private val mainHandler: Handler,
    private val eglBase: EglBase,
    private val getLocalVideoTrack: () -> VideoTrack?,
    private val getRemoteVideoTrack: () -> VideoTrack?,
    private val getVideoCapturer: () -> CameraVideoCapturer?
) {
    // Video views
    var localVideoView: SurfaceViewRenderer? = null
    /**
     * Within this class, both view fields are changed only inside runnables posted to mainHandler.
     */
    var remoteVideoView: SurfaceViewRenderer? = null

    /**
     * setVideoFrame: configure local/remote video view position & size (dp, scaled by density), selected by isLocal
     */
    fun setVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A missing isLocal flag means the remote view is configured.
        val isLocal = params.optBoolean("isLocal", false)
        // Request values are in dp and are converted to pixels by multiplying by density and
        // truncating. For example, width 120 at density 2.75 gives 330 px, and x 10.5 at density
        // 2.0 gives 21 px. The default size is 120 by 160 dp.
        val density = activity.resources.displayMetrics.density
        val x = (params.optDouble("x", 0.0) * density).toInt()
        val y = (params.optDouble("y", 0.0) * density).toInt()
        val w = (params.optDouble("width", 120.0) * density).toInt()
        val h = (params.optDouble("height", 160.0) * density).toInt()
        
        // The layout work runs later on the main thread. The success reply below is sent right
        // after queuing and does not wait for it.
        mainHandler.post {
            val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: run {
                // With no content frame to attach to, VIEW_FAILED is reported and no renderer is
                // created.
                completion(BridgeResponse.error(id, "VIEW_FAILED", "No content view"))
                return@post
            }
            
            if (isLocal) {
                // Local video view
                localVideoView?.let { v ->
                    getLocalVideoTrack()?.removeSink(v)
                    (v.parent as? FrameLayout)?.removeView(v)
                    // The old renderer is detached from the track and the layout before release,
                    // so frames are not drawn into a released surface.
                    v.release()
                }
                val v = SurfaceViewRenderer(activity).apply {
                    init(eglBase.eglBaseContext, null)
                    // Media-overlay Z order puts the local surface above the remote one where the
                    // two overlap.
                    setZOrderMediaOverlay(true)
                }
                val lp = FrameLayout.LayoutParams(w, h).apply {
                    leftMargin = x
                    topMargin = y
                }
                root.addView(v, lp)
                // The sink is attached only if the track exists now. A track created later is not
                // connected by this call.
                getLocalVideoTrack()?.addSink(v)
                localVideoView = v
            } else {
                // Remote video view
                remoteVideoView?.let { v ->
                    getRemoteVideoTrack()?.removeSink(v)
                    (v.parent as? FrameLayout)?.removeView(v)
                    v.release()
                }
                val v = SurfaceViewRenderer(activity).apply {
                    init(eglBase.eglBaseContext, null)
                }
                val lp = FrameLayout.LayoutParams(w, h).apply {
                    leftMargin = x
                    topMargin = y
                }
                root.addView(v, lp)
                getRemoteVideoTrack()?.addSink(v)
                remoteVideoView = v
            }
            // Moves the local view to the top of the child order so that it stays above a remote
            // view added after it.
            localVideoView?.bringToFront()
        }
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    /**
     * removeVideoFrame: remove the local or remote view selected by isLocal
     */
    fun removeVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val isLocal = params.optBoolean("isLocal", false)
        
        // The field is cleared only when a view existed. If there is nothing to remove, the call
        // still reports success.
        mainHandler.post {
            if (isLocal) {
                localVideoView?.let { v ->
                    getLocalVideoTrack()?.removeSink(v)
                    (v.parent as? FrameLayout)?.removeView(v)
                    v.release()
                    localVideoView = null
                }
            } else {
                remoteVideoView?.let { v ->
                    getRemoteVideoTrack()?.removeSink(v)
                    (v.parent as? FrameLayout)?.removeView(v)
                    v.release()
                    remoteVideoView = null
                }
            }
        }
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    /**
     * switchCamera: front/rear toggle
     */
    fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A null handler means the switch result is not observed. Success is returned even when no
        // capturer exists.
        getVideoCapturer()?.switchCamera(null)
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    /**
     * Cleanup video views
     */
    fun cleanup() {
        // Both renderers are taken out of their parent and released, and both fields are reset, so
        // a later setVideoFrame starts fresh.
        mainHandler.post {
            localVideoView?.let { v ->
                (v.parent as? FrameLayout)?.removeView(v)
                v.release()
            }
            localVideoView = null
            
            remoteVideoView?.let { v ->
                (v.parent as? FrameLayout)?.removeView(v)
                v.release()
            }
            remoteVideoView = null
        }
    }
}
