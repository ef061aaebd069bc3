// Stand-in for the Agora RTC SDK (io.agora.rtc2.IRtcEngineEventHandler); the real SDK loads native
// libraries that do not exist on this JVM.
package io.agora.rtc2;

/**
 * Engine callbacks, delivered on the engine's callback thread. Every method does nothing unless
 * overridden. The stand-in engine has no cloud service, so only the local ones fire
 * (join, leave, connection state); the remote-user ones never do.
 */
public abstract class IRtcEngineEventHandler {
    /** Call statistics passed to onLeaveChannel. */
    public static class RtcStats {
        /** Seconds spent in the channel. */
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onLeaveChannel(RtcStats stats) {}
    public void onConnectionStateChanged(int state, int reason) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onUserMuteAudio(int uid, boolean muted) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
    public void onError(int err) {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onRequestToken() {}
}
