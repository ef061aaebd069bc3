// Stand-in for WebRTC (org.webrtc.RtpTransceiver); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One m-section of a peer connection: the local track sent on it, if any, and a receiver whose
 * track exists from creation, as in Unified Plan. Its fields are kept by PeerConnection.
 */
public class RtpTransceiver {
    final String kind;
    final RtpReceiver receiver;
    String mid;
    MediaStreamTrack sender;
    List<String> streamIds = Collections.emptyList();
    String payloadType;
    String codec;
    // Protocol and formats of a rejected m-section; null while the section is in use.
    String rejected;
    String remoteDirection = "sendrecv";
    boolean receiving;

    RtpTransceiver(String kind) {
        this.kind = kind;
        String trackId = UUID.randomUUID().toString();
        if (kind.equals("audio")) {
            receiver = new RtpReceiver(new AudioTrack(trackId));
            payloadType = "111";
            codec = "opus/48000/2";
        } else if (kind.equals("video")) {
            receiver = new RtpReceiver(new VideoTrack(trackId));
            payloadType = "96";
            codec = "VP8/90000";
        } else {
            // A media kind the stand-in cannot carry (a data channel section, say): always rejected.
            receiver = null;
        }
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
