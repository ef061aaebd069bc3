/*
 * Wraps one RTC engine for a request bridge. Each request method reads its arguments from a JSON
 * params object and answers through its completion callback with a BridgeResponse success or error
 * keyed by the request id. Engine callbacks become named JSON events passed to emitEvent. The
 * engine is created only by join, through ensureEngine, and is released by leave or destroy; mute,
 * camera and speaker calls made while rtcEngine is null skip the engine and still report success.
 * Video surfaces are added to the activity's content FrameLayout in blocks posted to mainHandler
 * and are tracked by uid, and the remote-user fields set by the event handler decide which uid a
 * remote view shows.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.os.Handler
import android.view.SurfaceView
import android.widget.FrameLayout
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.video.VideoCanvas
import org.json.JSONObject

/**
 * Every view change is posted to mainHandler, so the handler has to run on the activity's UI
 * thread, because Android allows view changes only there.
 */
class AgoraDelegateImpl(
    private val activity: Activity,
    private val appId: String,
    private val mainHandler: Handler,
    private val emitEvent: (String, JSONObject) -> Unit,
) : AgoraDelegate {

    private var rtcEngine: RtcEngine? = null
    /**
     * Holds one SurfaceView per uid, with the local view under uid 0. The map is read and written
     * only inside blocks posted to mainHandler, and a new view for the same uid replaces the old
     * one.
     */
    private val videoViews = mutableMapOf<Int, SurfaceView>()
    /**
     * Set to -1 when no remote user is known. setVideoView and removeVideoView use it in place of
     * the uid from params only while it is above 0.
     */
    private var remoteUid = -1
    /**
     * Lets agora.userJoined go out once per remote presence. onUserOffline and leave clear it, so
     * the next join or decoding remote audio emits the event again.
     */
    private var remoteJoinedEmitted = false

    private val eventHandler = object : IRtcEngineEventHandler() {
        override fun onUserJoined(uid: Int, elapsed: Int) {
            // remoteUid is updated even when the event is not sent, so the latest user to join
            // becomes the remote view target. For example, if users 5 and then 7 join, one event
            // goes out with uid 5 and remoteUid ends at 7.
            remoteUid = uid
            if (!remoteJoinedEmitted) {
                remoteJoinedEmitted = true
                emitEvent("agora.userJoined", JSONObject().apply {
                    put("uid", uid)
                })
            }
        }

        // Remote audio being decoded also counts as a join if none was reported yet.
        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            val started = state == Constants.REMOTE_AUDIO_STATE_DECODING
            if (started && !remoteJoinedEmitted) {
                remoteUid = uid
                remoteJoinedEmitted = true
                emitEvent("agora.userJoined", JSONObject().apply {
                    put("uid", uid)
                })
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            // Only the flag is cleared here. remoteUid keeps the departed uid, so a later remote
            // setVideoView with no new join still targets that uid.
            remoteJoinedEmitted = false
            emitEvent("agora.userLeft", JSONObject().apply {
                put("uid", uid)
                put("reason", reason)
            })
        }

        override fun onUserMuteAudio(uid: Int, muted: Boolean) {
            emitEvent("agora.userMuteAudio", JSONObject().apply {
                put("uid", uid)
                put("muted", muted)
            })
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            emitEvent("agora.userMuteVideo", JSONObject().apply {
                put("uid", uid)
                put("muted", muted)
            })
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            // Reconnecting is reported as "connecting", so the receiver cannot tell the two apart.
            // Every state not listed, disconnected included, maps to "disconnected".
            val stateStr = when (state) {
                Constants.CONNECTION_STATE_CONNECTING -> "connecting"
                Constants.CONNECTION_STATE_CONNECTED -> "connected"
                Constants.CONNECTION_STATE_RECONNECTING -> "connecting"
                Constants.CONNECTION_STATE_FAILED -> "failed"
                else -> "disconnected"
            }
            android.util.Log.w("AgoraDebug", "onConnectionStateChanged raw=$state mapped=$stateStr reason=$reason")
            emitEvent("agora.connectionState", JSONObject().apply {
                put("state", stateStr)
                put("reason", reason)
            })
        }

        override fun onError(err: Int) {
            android.util.Log.e("AgoraDebug", "onError code=$err desc=${RtcEngine.getErrorDescription(err)}")
            emitEvent("agora.error", JSONObject().apply {
                put("code", err)
                put("message", RtcEngine.getErrorDescription(err))
            })
        }

        // This callback and onRequestToken only log and emit no event.
        override fun onTokenPrivilegeWillExpire(token: String?) {
            android.util.Log.w("AgoraDebug", "onTokenPrivilegeWillExpire")
        }

        override fun onRequestToken() {
            android.util.Log.e("AgoraDebug", "onRequestToken - token invalid/expired")
        }
    }

    /**
     * Returns at once when an engine already exists. A blank appId throws before the SDK is
     * touched. Exceptions from create are logged and rethrown, and join turns them into
     * ENGINE_INIT_FAILED.
     */
    private fun ensureEngine() {
        if (rtcEngine != null) return
        if (appId.isBlank()) {
            throw IllegalStateException("appId not configured")
        }
        android.util.Log.w("AgoraDebug", "appId='$appId' len=${appId.length} bytes=${appId.toByteArray().joinToString(",")}")
        val config = RtcEngineConfig()
        config.mContext = activity.applicationContext
        config.mAppId = appId
        config.mEventHandler = eventHandler
        config.mAutoRegisterAgoraExtensions = false
        config.mAreaCode = RtcEngineConfig.AreaCode.AREA_CODE_GLOB
        android.util.Log.w("AgoraDebug", "RtcEngineConfig: context=${config.mContext != null} appId=${config.mAppId} areaCode=${config.mAreaCode}")
        try {
            // Assigning under the same lock as the deferred destroy in leave keeps that block's
            // null check and its destroy from interleaving with creation.
            synchronized(this) { rtcEngine = RtcEngine.create(config) }
        } catch (e: Exception) {
            android.util.Log.e("AgoraDebug", "RtcEngine.create EXCEPTION: ${e.javaClass.name}: ${e.message}")
            android.util.Log.e("AgoraDebug", "Stack trace:", e)
            throw e
        }
        rtcEngine?.enableAudio()
        // 默认不使用扬声器
        rtcEngine?.setDefaultAudioRoutetoSpeakerphone(false)
    }

    /**
     * channelId is required, and the other parameters default to an empty token, uid 0 and no
     * video. The success payload echoes the requested uid, so a request with uid 0 gets 0 back
     * rather than a uid assigned by the engine.
     */
    override fun join(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val channelId = params.optString("channelId", "")
        val token = params.optString("token", "")
        val uid = params.optInt("uid", 0)
        val hasVideo = params.optBoolean("hasVideo", false)

        if (channelId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "channelId required"))
            return
        }

        try {
            ensureEngine()
        } catch (e: Exception) {
            android.util.Log.e("AgoraDebug", "ensureEngine FAILED", e)
            completion(BridgeResponse.error(id, "ENGINE_INIT_FAILED", e.message ?: "Failed"))
            return
        }

        // Video is enabled on every join, even without hasVideo, so remote video can be received
        // (autoSubscribeVideo is true). The camera preview starts only when hasVideo is set.
        rtcEngine?.enableVideo()
        if (hasVideo) {
            rtcEngine?.startPreview()
        }

        val options = ChannelMediaOptions().apply {
            channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
            clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
            publishMicrophoneTrack = true
            autoSubscribeAudio = true
            publishCameraTrack = hasVideo
            autoSubscribeVideo = true
        }

        android.util.Log.w("AgoraDebug", "joinChannel channelId=$channelId uid=$uid hasVideo=$hasVideo tokenLen=${token.length}")
        // A negative joinChannel result is a join the engine refuses at once; later join failures
        // reach the caller only as agora.error or agora.connectionState events.
        val result = rtcEngine?.joinChannel(token, channelId, uid, options)
        android.util.Log.w("AgoraDebug", "joinChannel result=$result")
        if (result != null && result < 0) {
            // The result is negated before lookup, so a result of -2 is described by error code 2.
            completion(BridgeResponse.error(id, "JOIN_FAILED", RtcEngine.getErrorDescription(-result)))
            return
        }
        completion(BridgeResponse.success(id, JSONObject().apply {
            put("uid", uid)
        }))
    }

    /**
     * View removal is only queued here, so the views are detached after this method returns. The
     * remote state is reset before leaving, so the next join can emit userJoined again.
     */
    override fun leave(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        removeAllVideoViews()
        remoteUid = -1
        remoteJoinedEmitted = false
        rtcEngine?.leaveChannel()
        // The field is cleared at once but the engine is destroyed later on the main thread, unless
        // a join in between has taken it up again through ensureEngine (the SDK's create hands back
        // the one engine until it is destroyed).
        if (rtcEngine != null) {
            rtcEngine = null
            mainHandler.post {
                synchronized(this) { if (rtcEngine == null) RtcEngine.destroy() }
            }
        }
        completion(BridgeResponse.success(id, JSONObject().apply {
            put("ok", true)
        }))
    }

    override fun muteLocalAudio(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A missing "muted" key means mute, here and in muteLocalVideo.
        val muted = params.optBoolean("muted", true)
        rtcEngine?.muteLocalAudioStream(muted)
        completion(BridgeResponse.success(id, JSONObject().apply {
            put("muted", muted)
        }))
    }

    /**
     * The order matters: unmuting starts the preview before the camera track is published, and
     * muting stops the preview only after publishing is switched off. The options object sets only
     * publishCameraTrack.
     */
    override fun muteLocalVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val muted = params.optBoolean("muted", true)
        if (!muted) {
            rtcEngine?.startPreview()
        }
        rtcEngine?.muteLocalVideoStream(muted)
        val options = ChannelMediaOptions().apply {
            publishCameraTrack = !muted
        }
        rtcEngine?.updateChannelMediaOptions(options)
        if (muted) {
            rtcEngine?.stopPreview()
        }
        android.util.Log.w("AgoraDebug", "muteLocalVideo muted=$muted publishCamera=${!muted}")
        completion(BridgeResponse.success(id, JSONObject().apply {
            put("muted", muted)
        }))
    }

    override fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        rtcEngine?.switchCamera()
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    override fun enableSpeakerphone(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val enabled = params.optBoolean("enabled", true)
        rtcEngine?.setEnableSpeakerphone(enabled)
        completion(BridgeResponse.success(id, JSONObject().apply { put("enabled", enabled) }))
    }

    /**
     * Position and size are read in dp and scaled by the screen density. At density 2.0, x = 10
     * becomes 20 px and the default width of 120 becomes 240 px. Success is reported before the
     * posted block runs, so the view may not exist yet when the caller hears back.
     */
    override fun setVideoView(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val isLocal = params.optBoolean("isLocal", true)
        // For a remote view a known remoteUid overrides params. With remoteUid 7 the params uid is
        // ignored; with remoteUid -1 and a params uid of 9, uid 9 is used.
        val uid = if (isLocal) 0 else if (remoteUid > 0) remoteUid else params.optInt("uid", 0)
        val density = activity.resources.displayMetrics.density
        val x = (params.optDouble("x", 0.0) * density).toInt()
        val y = (params.optDouble("y", 0.0) * density).toInt()
        val width = (params.optDouble("width", 120.0) * density).toInt()
        val height = (params.optDouble("height", 160.0) * density).toInt()

        // The parent is looked up on the calling thread and captured for the posted block.
        val parent = activity.findViewById<FrameLayout>(android.R.id.content) ?: run {
            completion(BridgeResponse.error(id, "VIEW_FAILED", "No content view"))
            return
        }

        android.util.Log.w("AgoraDebug", "setVideoView isLocal=$isLocal uid=$uid remoteUid=$remoteUid")
        mainHandler.post {
            val existing = videoViews[uid]
            if (existing != null) {
                (existing.parent as? FrameLayout)?.removeView(existing)
            }

            val surfaceView = SurfaceView(activity).apply {
                // Every surface is a media overlay, and the local one is also put on top so it
                // stays above the remote video.
                setZOrderMediaOverlay(true)
                if (isLocal) setZOrderOnTop(true)
            }
            val layoutParams = FrameLayout.LayoutParams(width, height).apply {
                leftMargin = x
                topMargin = y
            }
            parent.addView(surfaceView, layoutParams)
            videoViews[uid] = surfaceView

            // RENDER_MODE_HIDDEN fills the view and crops the frame where the aspect ratios
            // differ.
            val canvas = VideoCanvas(surfaceView, Constants.RENDER_MODE_HIDDEN, uid)
            if (isLocal) {
                rtcEngine?.setupLocalVideo(canvas)
                rtcEngine?.startPreview()
            } else {
                rtcEngine?.setupRemoteVideo(canvas)
            }
        }

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("uid", uid)
        }))
    }

    /**
     * Unlike setVideoView, this method calls completion from inside the posted block, after the
     * view is really gone.
     */
    override fun removeVideoView(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val isLocal = params.optBoolean("isLocal", true)
        val uid = if (isLocal) 0 else if (remoteUid > 0) remoteUid else params.optInt("uid", 0)

        // The map entry is removed in the posted block, after any view that a setVideoView before
        // it registers, so a second call for the same uid sees no view and returns success without
        // touching the engine.
        mainHandler.post {
            val view = videoViews.remove(uid)
            if (view == null) {
                completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
                return@post
            }
            if (isLocal) {
                // A canvas with a null view unbinds the renderer before the surface is detached.
                rtcEngine?.setupLocalVideo(VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid))
                rtcEngine?.stopPreview()
            } else {
                rtcEngine?.setupRemoteVideo(VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid))
            }
            (view.parent as? FrameLayout)?.removeView(view)
            completion(BridgeResponse.success(id, JSONObject().apply {
                put("uid", uid)
            }))
        }
    }

    /**
     * Unlike leave, this method sends no completion, leaves the remote-user fields as they are,
     * and destroys the engine in the posted block without checking whether a join has created a
     * new one.
     */
    override fun destroy() {
        removeAllVideoViews()
        rtcEngine?.leaveChannel()
        mainHandler.post {
            RtcEngine.destroy()
            rtcEngine = null
        }
    }

    private fun removeAllVideoViews() {
        // The keys are copied first because entries are removed while iterating; the map is used
        // and the views are detached on the main thread.
        mainHandler.post {
            for (uid in videoViews.keys.toList()) {
                val view = videoViews.remove(uid) ?: continue
                (view.parent as? FrameLayout)?.removeView(view)
            }
        }
    }
}
