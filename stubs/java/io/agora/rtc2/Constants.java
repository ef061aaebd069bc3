// Stand-in for the Agora RTC SDK (io.agora.rtc2.Constants); the real SDK loads native libraries
// that do not exist on this JVM. Values are the SDK's documented ones.
package io.agora.rtc2;

/** The constants the app and the stand-in engine use. */
public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int REMOTE_AUDIO_STATE_DECODING = 2;

    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_RECONNECTING = 4;
    public static final int CONNECTION_STATE_FAILED = 5;

    // Reasons passed with onConnectionStateChanged.
    public static final int CONNECTION_CHANGED_CONNECTING = 0;
    public static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    public static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    // Error codes; methods return them negated.
    public static final int ERR_NOT_INITIALIZED = 7;
    public static final int ERR_INVALID_STATE = 8;
    public static final int ERR_JOIN_CHANNEL_REJECTED = 17;
    public static final int ERR_LEAVE_CHANNEL_REJECTED = 18;
    public static final int ERR_INVALID_CHANNEL_NAME = 102;
}
