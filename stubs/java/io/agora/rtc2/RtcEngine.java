// Stand-in for the Agora RTC SDK (io.agora.rtc2.RtcEngine); the real SDK loads native libraries
// that do not exist on this JVM and talks to Agora's cloud.
package io.agora.rtc2;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import io.agora.rtc2.video.VideoCanvas;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one engine of the process. It keeps the local media state the app sets (audio, video,
 * preview, mutes, camera, speaker, canvases) and joins a channel locally: there is no cloud, so
 * a valid join always succeeds and no remote user ever appears. Callbacks run on the engine's own
 * thread, as the SDK's do. The speaker route goes to the system AudioManager.
 */
public class RtcEngine {
    private static RtcEngine instance;

    private final AudioManager audioManager;
    private final IRtcEngineEventHandler handler;
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AgoraCallbacks");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();

    private String channelId;
    private int localUid;
    private long joinedAt;
    private ChannelMediaOptions options = new ChannelMediaOptions();
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean previewing;
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private boolean frontCamera = true;
    private boolean defaultToSpeaker;
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();

    private RtcEngine(RtcEngineConfig config) {
        audioManager = (AudioManager) config.mContext.getSystemService(Context.AUDIO_SERVICE);
        handler = config.mEventHandler;
    }

    /** Returns the process's engine, creating it on first use; only one exists at a time. */
    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (instance == null) {
            if (config.mContext == null || config.mAppId == null || config.mAppId.isEmpty()) {
                throw new IllegalArgumentException("RtcEngine create failed: context and appId are required");
            }
            instance = new RtcEngine(config);
        }
        return instance;
    }

    /** Releases the engine; callbacks still queued are dropped, as after the SDK's destroy. */
    public static synchronized void destroy() {
        if (instance == null) return;
        instance.callbacks.shutdownNow();
        instance = null;
    }

    public static String getErrorDescription(int error) {
        switch (Math.abs(error)) {
            case Constants.ERR_NOT_INITIALIZED: return "the engine is not initialized";
            case Constants.ERR_INVALID_STATE: return "the engine is in the wrong state";
            case Constants.ERR_JOIN_CHANNEL_REJECTED: return "already in a channel";
            case Constants.ERR_LEAVE_CHANNEL_REJECTED: return "not in a channel";
            case Constants.ERR_INVALID_CHANNEL_NAME: return "invalid channel name";
            default: return "";
        }
    }

    public synchronized int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public synchronized int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public synchronized int startPreview() {
        previewing = true;
        return 0;
    }

    public synchronized int stopPreview() {
        previewing = false;
        return 0;
    }

    /** The route used when a channel is joined. */
    public synchronized int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        this.defaultToSpeaker = defaultToSpeaker;
        return 0;
    }

    @SuppressWarnings("deprecation")
    public synchronized int setEnableSpeakerphone(boolean enabled) {
        audioManager.setSpeakerphoneOn(enabled);
        return 0;
    }

    /**
     * Joins locally: CONNECTING, then CONNECTED and onJoinChannelSuccess. A uid of 0 gets one
     * assigned by the engine, as the SDK does.
     */
    @SuppressWarnings("deprecation")
    public synchronized int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        // The SDK's channel name rule: 1 to 64 characters from its allowed set.
        if (channelId == null || !channelId.matches("[a-zA-Z0-9 !#$%&()+\\-:;<=.>?@\\[\\]^_{}|~,]{1,64}")) {
            return -Constants.ERR_INVALID_CHANNEL_NAME;
        }
        if (callbacks.isShutdown()) return -Constants.ERR_NOT_INITIALIZED; // destroyed
        if (this.channelId != null) return -Constants.ERR_JOIN_CHANNEL_REJECTED;
        this.channelId = channelId;
        this.localUid = uid != 0 ? uid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
        this.options = new ChannelMediaOptions();
        merge(options);
        joinedAt = SystemClock.elapsedRealtime();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(defaultToSpeaker);
        final int joinedUid = localUid;
        callbacks.execute(() -> {
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, Constants.CONNECTION_CHANGED_CONNECTING);
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
            handler.onJoinChannelSuccess(channelId, joinedUid, (int) (SystemClock.elapsedRealtime() - joinedAt));
        });
        return 0;
    }

    /** Leaves the channel: DISCONNECTED and onLeaveChannel with the time spent in it. */
    public synchronized int leaveChannel() {
        if (callbacks.isShutdown()) return -Constants.ERR_NOT_INITIALIZED; // destroyed
        if (channelId == null) return -Constants.ERR_LEAVE_CHANNEL_REJECTED;
        channelId = null;
        remoteCanvases.clear();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        callbacks.execute(() -> {
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL);
            handler.onLeaveChannel(stats);
        });
        return 0;
    }

    /** Changes the options given at join; only the fields set in the update change. */
    public synchronized int updateChannelMediaOptions(ChannelMediaOptions update) {
        if (channelId == null) return -Constants.ERR_INVALID_STATE;
        merge(update);
        return 0;
    }

    public synchronized int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public synchronized int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public synchronized int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public synchronized int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas.view == null ? null : canvas;
        return 0;
    }

    public synchronized int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas.view == null) remoteCanvases.remove(canvas.uid);
        else remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    private void merge(ChannelMediaOptions update) {
        if (update.channelProfile != null) options.channelProfile = update.channelProfile;
        if (update.clientRoleType != null) options.clientRoleType = update.clientRoleType;
        if (update.publishMicrophoneTrack != null) options.publishMicrophoneTrack = update.publishMicrophoneTrack;
        if (update.publishCameraTrack != null) options.publishCameraTrack = update.publishCameraTrack;
        if (update.autoSubscribeAudio != null) options.autoSubscribeAudio = update.autoSubscribeAudio;
        if (update.autoSubscribeVideo != null) options.autoSubscribeVideo = update.autoSubscribeVideo;
    }
}
