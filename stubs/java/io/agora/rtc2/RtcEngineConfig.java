// Stand-in for the Agora RTC SDK (io.agora.rtc2.RtcEngineConfig); the real SDK loads native
// libraries that do not exist on this JVM.
package io.agora.rtc2;

import android.content.Context;

/** Settings read by {@link RtcEngine#create}: the fields the app fills in. */
public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public boolean mAutoRegisterAgoraExtensions = true;
    public int mAreaCode = AreaCode.AREA_CODE_GLOB;

    /** Regions the engine may connect through, as a bit mask. */
    public static class AreaCode {
        public static final int AREA_CODE_GLOB = 0xFFFFFFFF;
    }
}
