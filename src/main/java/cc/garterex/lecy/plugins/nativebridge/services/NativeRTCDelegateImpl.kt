/*
 * Runs one WebRTC call for a bridge: start builds a Unified Plan peer connection, adds a local
 * audio track and, if asked, front-camera video, and for the initiator begins an offer. Remote
 * signaling comes in through setRemoteDescription and addIceCandidate. Local ICE candidates,
 * connection state and remote video are reported outward through onEvent as JSON. Mic, video and
 * speaker controls change tracks, capture and audio routing, and view work goes to a lazily built
 * view manager. hangup tears the call down but keeps the factory and EGL context, so start can run
 * again; destroy releases those as well.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.media.AudioManager
import android.os.Handler
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * onEvent takes an event name and a JSON payload; the observer in start calls it directly, not
 * through mainHandler.
 */
class NativeRTCDelegateImpl(
    private val activity: Activity,
    private val mainHandler: Handler,
    internal val onEvent: (String, JSONObject) -> Unit
) : NativeRTCDelegate {

    /**
     * One EGL context is shared by the codec factories, the capture texture helper and the view
     * manager; only destroy releases it.
     */
    private val eglBase: EglBase = EglBase.create()
    /**
     * Nullable so destroy can clear it; once it is null, start answers with NATIVE_ERROR because
     * no peer connection can be created.
     */
    private var factory: PeerConnectionFactory?
    private var peerConnection: PeerConnection? = null
    /**
     * These media objects are kept as fields only so cleanup can dispose each one and reset it to
     * null.
     */
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var audioManager: AudioManager?

    private val viewManager: NativeRTCVideoViewManager by lazy {
        // Built on first use. The lambdas read the fields each time they run, so the manager sees
        // the current tracks and capturer after a hangup and a new start.
        NativeRTCVideoViewManager(
            activity, mainHandler, eglBase,
            { localVideoTrack }, { remoteVideoTrack() }, { videoCapturer }
        )
    }

    init {
        // The process-wide WebRTC setup must come before the factory is built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(activity.applicationContext).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .createPeerConnectionFactory()
        audioManager = activity.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
    }

    // MARK: - Delegate Implementation

    override fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A missing key counts as false, so the default is a callee with audio only.
        val isInitiator = params.optBoolean("isInitiator", false)
        val hasVideo = params.optBoolean("hasVideo", false)

        val iceServers = buildIceServers(params)
        val config = PeerConnection.RTCConfiguration(iceServers)
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // The payload uses the same keys addIceCandidate reads, so the other peer can pass
                // it back unchanged.
                val p = JSONObject(); p.put("candidate", candidate.sdp); p.put("sdpMid", candidate.sdpMid); p.put("sdpMLineIndex", candidate.sdpMLineIndex); onEvent("call.nativeRtc.iceCandidate", p)
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                // The enum name is lowercased, so CONNECTED is reported as "connected".
                val p = JSONObject(); p.put("state", newState.name.lowercase()); onEvent("call.nativeRtc.connectionState", p)
                // Sent each time the state becomes CONNECTED, so it can fire again after a
                // reconnect.
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) onEvent("call.nativeRtc.remoteJoined", JSONObject())
            }
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
            override fun onAddStream(stream: org.webrtc.MediaStream) {}
            override fun onRemoveStream(stream: org.webrtc.MediaStream) {}
            override fun onDataChannel(dataChannel: org.webrtc.DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
            override fun onAddTrack(receiver: org.webrtc.RtpReceiver, streams: Array<out org.webrtc.MediaStream>) {}
            override fun onTrack(transceiver: org.webrtc.RtpTransceiver) {
                // The receiver's track can be null; only video tracks lead to a sink and an event.
                val track = transceiver.receiver.track()
                if (track is VideoTrack) {
                    // The sink is attached on the handler thread; if no remote view exists yet,
                    // nothing is attached here.
                    mainHandler.post { viewManager.remoteVideoView?.let { track.addSink(it) } }
                    onEvent("call.nativeRtc.remoteVideo", JSONObject().apply { put("hasVideo", true) })
                }
            }
        }

        // If the factory is null or creation fails, the error goes to the caller and no tracks are
        // created.
        peerConnection = factory?.createPeerConnection(config, observer) ?: run {
            completion(BridgeResponse.error(id, "NATIVE_ERROR", "Failed to create PeerConnection")); return
        }

        val audioConstraints = MediaConstraints()
        // The factory cannot be null here, because the peer connection was just created from it.
        val audioSource = factory!!.createAudioSource(audioConstraints).also { this.audioSource = it }
        // Audio and video tracks share the stream id "ARDAMS", so the far side receives them as
        // one stream.
        val localAudio = factory!!.createAudioTrack("ARDAMSa0", audioSource)
        localAudioTrack = localAudio
        peerConnection?.addTrack(localAudio!!, listOf("ARDAMS"))

        if (hasVideo) {
            setupLocalVideo(peerConnection!!)
        }

        // Every call starts with the speaker off.
        configureAudioSession(false)

        if (isInitiator) {
            // Only the initiator makes an offer; success is reported at once, without waiting for
            // the offer to finish.
            peerConnection?.createOffer(InitialOfferObserver(peerConnection!!, this), MediaConstraints())
        }

        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    private fun setupLocalVideo(pc: PeerConnection) {
        val enumerator = Camera2Enumerator(activity)
        // The front camera is preferred, then any camera. With no camera the method returns
        // quietly: the call goes on without video and the caller still gets ok.
        val frontCamera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull() ?: return
        videoCapturer = enumerator.createCapturer(frontCamera, null)
        val surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext).also { this.surfaceHelper = it }
        val videoSource = factory!!.createVideoSource(false).also { this.videoSource = it }
        // Frames go from the capturer into the helper's texture and then to the video source's
        // observer.
        videoCapturer?.initialize(surfaceHelper, activity.applicationContext, videoSource.capturerObserver)
        // 640x480 at 30 fps; setVideo uses the same format when capture restarts.
        videoCapturer?.startCapture(640, 480, 30)
        localVideoTrack = factory!!.createVideoTrack("ARDAMSv0", videoSource)
        pc.addTrack(localVideoTrack!!, listOf("ARDAMS"))
        // With no local view yet, the track has no sink.
        viewManager.localVideoView?.let { localVideoTrack?.addSink(it) }
    }

    override fun hangup(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        cleanup()
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    override fun setSpeaker(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A missing flag turns the speaker on.
        configureAudioSession(params.optBoolean("enabled", true))
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    private fun configureAudioSession(speakerOn: Boolean) {
        // Audio changes run on the handler thread in the order they are posted, which cleanup
        // relies on.
        mainHandler.post {
            audioManager?.let {
                it.mode = AudioManager.MODE_IN_COMMUNICATION
                @Suppress("DEPRECATION")
                it.isSpeakerphoneOn = speakerOn
            }
        }
    }

    override fun setMic(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val enabled = params.optBoolean("enabled", true)
        // Muting only disables the track; the sender stays, so no renegotiation is needed.
        localAudioTrack?.setEnabled(enabled)
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    override fun setVideo(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val enabled = params.optBoolean("enabled", true)
        // The first enable in an audio-only call adds a video track, which changes the session, so
        // a new offer follows. With no active call, nothing happens.
        if (enabled && localVideoTrack == null) {
            peerConnection?.let { pc -> setupLocalVideo(pc); renegotiate() }
        } else {
            // Disabling keeps the track but stops the camera; enabling again restarts capture with
            // the same format.
            localVideoTrack?.setEnabled(enabled)
            if (enabled) videoCapturer?.startCapture(640, 480, 30)
            else videoCapturer?.stopCapture()
        }
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    private fun renegotiate() {
        val pc = peerConnection ?: return
        pc.createOffer(RenegotiationOfferObserver(pc, this), MediaConstraints())
    }

    override fun setVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        viewManager.setVideoFrame(id, params, completion)
    }

    override fun removeVideoFrame(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        viewManager.removeVideoFrame(id, params, completion)
    }

    override fun switchCamera(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        viewManager.switchCamera(id, params, completion)
    }

    override fun setRemoteDescription(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val sdp = params.optString("sdp", "")
        // A missing type is treated as an offer.
        val type = SessionDescription.Type.fromCanonicalForm(params.optString("type", "offer"))
        val desc = SessionDescription(type, sdp)
        // Without a call, the parsed description is dropped and NOT_STARTED is returned.
        val pc = peerConnection ?: run { completion(BridgeResponse.error(id, "NOT_STARTED", "No active call")); return }
        pc.setRemoteDescription(RemoteDescriptionObserver(type, pc, completion, id, this), desc)
    }

    override fun addIceCandidate(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Missing fields become empty strings or 0. Success is reported without waiting, and when
        // no call is active the candidate is dropped.
        val candidate = IceCandidate(params.optString("sdpMid", ""), params.optInt("sdpMLineIndex", 0), params.optString("candidate", ""))
        peerConnection?.addIceCandidate(candidate)
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    // MARK: - Support

    private fun remoteVideoTrack(): VideoTrack? {
        // Returns the first receiver's video track, or null when there is no call or no video
        // receiver.
        return peerConnection?.receivers?.firstNotNullOfOrNull { it.track() as? VideoTrack }
    }

    /**
     * Stops capture before disposing the capturer and its thread, and disposes the tracks and
     * their sources before the peer connection is closed and disposed. The factory and EGL context
     * are kept, so start can run again.
     */
    private fun cleanup() {
        // Capture stops before the capturer is disposed, and each field is nulled so a second
        // cleanup does nothing.
        videoCapturer?.stopCapture(); videoCapturer?.dispose(); videoCapturer = null
        surfaceHelper?.dispose(); surfaceHelper = null
        localVideoTrack?.dispose(); localVideoTrack = null
        videoSource?.dispose(); videoSource = null
        localAudioTrack?.dispose(); localAudioTrack = null
        audioSource?.dispose(); audioSource = null
        // The connection is closed before it is disposed.
        peerConnection?.close(); peerConnection?.dispose(); peerConnection = null
        viewManager.cleanup()
        configureAudioSession(false)
        // Posted after configureAudioSession's block, which sets MODE_IN_COMMUNICATION, so the
        // normal mode is what remains.
        mainHandler.post { audioManager?.mode = AudioManager.MODE_NORMAL }
    }

    override fun destroy() {
        cleanup()
        // After this, start fails with NATIVE_ERROR until a new instance is made.
        factory?.dispose(); factory = null
        // Released last, after everything that drew on its context has been disposed.
        eglBase.release()
    }

}
