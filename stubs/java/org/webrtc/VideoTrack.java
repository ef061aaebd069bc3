// Stand-in for WebRTC (org.webrtc.VideoTrack); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

/** A video track and the sinks (renderers) attached to it. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public synchronized void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public synchronized void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public synchronized void dispose() {
        sinks.clear();
    }
}
