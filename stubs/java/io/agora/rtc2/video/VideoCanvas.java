// Stand-in for the Agora RTC SDK (io.agora.rtc2.video.VideoCanvas); the real SDK loads native
// libraries that do not exist on this JVM.
package io.agora.rtc2.video;

import android.view.View;

/** Where one user's video is drawn; a null view detaches that user's video. */
public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
