// Stand-in for WebRTC (org.webrtc.PeerConnection); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Unified Plan peer connection without media or network. Offers and answers are written from
 * the connection's transceivers (one m-section each, opus or VP8) and the signaling state follows
 * WebRTC's, failing wrong-state calls. The first local description reserves a UDP port on
 * 127.0.0.1 and reports it as the host candidate; once offer and answer are both applied and a
 * peer candidate is known, the connection reports CONNECTING and CONNECTED (no packets are sent).
 * All callbacks run on the signaling thread.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }

    /** Connection events; of the Plan B and data channel ones, none is ever called here. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onConnectionChange(PeerConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** Connection settings; with host candidates only, the ICE servers are never contacted. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final String pwd = UUID.randomUUID().toString().replace("-", "");
    private int version;
    // Negotiated sections first, in m-line order; transceivers not yet in a description follow.
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private int remoteSections;
    private SignalingState signalingState = SignalingState.STABLE;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private boolean remoteDescribed;
    private boolean peerCandidate;
    private DatagramSocket socket;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(true)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + stateName());
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(false)));
        });
    }

    /** Applies a description this connection created; the first one gathers the host candidate. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER)) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + stateName());
                return;
            }
            setSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gather();
            maybeConnect();
        });
    }

    /**
     * Applies the peer's offer or answer: its m-sections are matched to transceivers in order (an
     * offer may add sections, creating transceivers for them), and onTrack reports each section
     * the peer starts sending on.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            String failure = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: ";
            if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER)) {
                sdpObserver.onSetFailure(failure + "Called in wrong state: " + stateName());
                return;
            }
            List<String[]> sections = new ArrayList<>(); // kind, port, formats, mid, direction
            boolean candidates = false;
            for (String line : sdp.description.split("\r?\n")) {
                String[] current = sections.isEmpty() ? null : sections.get(sections.size() - 1);
                if (line.startsWith("m=")) {
                    String[] f = line.substring(2).split(" ", 3);
                    if (f.length < 3) { sdpObserver.onSetFailure(failure + "Invalid m= line: " + line); return; }
                    sections.add(new String[] {f[0], f[1], f[2], String.valueOf(sections.size()), "sendrecv"});
                } else if (line.startsWith("a=candidate:")) {
                    candidates = true;
                } else if (current != null && line.startsWith("a=mid:")) {
                    current[3] = line.substring(6);
                } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    current[4] = line.substring(2);
                }
            }
            int known = countMids();
            if (offer ? sections.size() < known : sections.size() != known) {
                sdpObserver.onSetFailure(failure + "The m-lines do not match the " + (offer ? "previous description." : "offer."));
                return;
            }
            setSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (int i = 0; i < sections.size(); i++) {
                String[] s = sections.get(i);
                RtpTransceiver t = i < known ? transceivers.get(i) : unassociated(s[0], i);
                t.mid = s[3];
                t.rejected = t.receiver == null || s[1].equals("0") ? s[2] : null;
                t.remoteDirection = s[4];
                boolean peerSends = t.rejected == null && (s[4].equals("sendrecv") || s[4].equals("sendonly"));
                if (peerSends && !t.receiving) observer.onTrack(t);
                t.receiving = peerSends;
            }
            remoteSections = sections.size();
            remoteDescribed = true;
            peerCandidate |= candidates;
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    /** Takes one of the peer's candidates; false before the peer's description or after close. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (!remoteDescribed || signalingState == SignalingState.CLOSED) return false;
        post(() -> {
            peerCandidate = true;
            maybeConnect();
        });
        return true;
    }

    /** Sends the track on a free transceiver of its kind, or on a new one. */
    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (signalingState == SignalingState.CLOSED) throw new IllegalStateException("C++ addTrack failed.");
        RtpTransceiver transceiver = null;
        for (RtpTransceiver t : transceivers) {
            if (transceiver == null && t.kind.equals(track.kind) && t.sender == null && t.rejected == null) transceiver = t;
        }
        if (transceiver == null) {
            transceiver = new RtpTransceiver(track.kind);
            transceivers.add(transceiver);
        }
        transceiver.sender = track;
        transceiver.streamIds = streamIds;
        post(observer::onRenegotiationNeeded);
    }

    public synchronized List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) if (t.receiver != null && t.rejected == null) receivers.add(t.receiver);
        return receivers;
    }

    /** Frees the candidate's port; as in WebRTC, closing fires no state callbacks. */
    public synchronized void close() {
        signalingState = SignalingState.CLOSED;
        state = PeerConnectionState.CLOSED;
        if (socket != null) socket.close();
    }

    /** Closes and ends the signaling thread; callbacks still queued are dropped. */
    public synchronized void dispose() {
        close();
        signaling.shutdownNow();
    }

    // Every task runs on the signaling thread holding this connection's lock, one at a time.
    private synchronized void post(Runnable task) {
        if (signaling.isShutdown()) return;
        signaling.execute(() -> {
            synchronized (this) {
                task.run();
            }
        });
    }

    private String describe(boolean offer) {
        StringBuilder bundle = new StringBuilder();
        StringBuilder media = new StringBuilder();
        int mid = countMids();
        for (int i = 0; i < (offer ? transceivers.size() : remoteSections); i++) {
            RtpTransceiver t = transceivers.get(i);
            if (t.mid == null) t.mid = String.valueOf(mid++);
            if (t.rejected != null) {
                media.append("m=").append(t.kind).append(" 0 ").append(t.rejected).append("\r\na=mid:").append(t.mid).append("\r\n");
                continue;
            }
            bundle.append(' ').append(t.mid);
            // An answer sends and receives only where the peer's offer lets it.
            boolean send = t.sender != null && (offer || !t.remoteDirection.matches("sendonly|inactive"));
            boolean receive = offer || t.remoteDirection.matches("sendrecv|sendonly");
            String payload = t.kind.equals("audio") ? "111 opus/48000/2" : "96 VP8/90000";
            media.append("m=").append(t.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload, 0, payload.indexOf(' ')).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=mid:").append(t.mid).append("\r\n")
                    .append(send ? (receive ? "a=sendrecv" : "a=sendonly") : (receive ? "a=recvonly" : "a=inactive")).append("\r\n");
            if (send) media.append("a=msid:").append(t.streamIds.isEmpty() ? "-" : t.streamIds.get(0)).append(' ').append(t.sender.id).append("\r\n");
            media.append("a=rtcp-mux\r\na=rtpmap:").append(payload).append("\r\n");
        }
        return "v=0\r\no=- " + (ufrag.hashCode() & 0x7fffffff) + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + (bundle.length() > 0 ? "a=group:BUNDLE" + bundle + "\r\n" : "") + media;
    }

    private int countMids() {
        int n = 0;
        for (RtpTransceiver t : transceivers) if (t.mid != null) n++;
        return n;
    }

    /** A local transceiver of this kind not yet in any description, moved to m-line [index]; else a new one. */
    private RtpTransceiver unassociated(String kind, int index) {
        RtpTransceiver found = null;
        for (RtpTransceiver t : transceivers) if (found == null && t.mid == null && t.kind.equals(kind)) found = t;
        if (found == null) found = new RtpTransceiver(kind);
        transceivers.remove(found);
        transceivers.add(index, found);
        return found;
    }

    private String stateName() {
        return signalingState.name().toLowerCase(Locale.US).replace('_', '-');
    }

    private void setSignalingState(SignalingState newState) {
        signalingState = newState;
        observer.onSignalingChange(newState);
    }

    /** Reserves the candidate's port and reports it once there is a section to carry it. */
    private void gather() {
        if (socket != null || transceivers.isEmpty()) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            observer.onIceCandidate(new IceCandidate(transceivers.get(0).mid, 0,
                    "candidate:1 1 udp 2130706431 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag));
        } catch (IOException e) {
            // No local port: gathering ends without candidates.
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Negotiated both ways with a peer candidate: the connection comes up. */
    private void maybeConnect() {
        if (state != PeerConnectionState.NEW || signalingState != SignalingState.STABLE || !remoteDescribed || socket == null || !peerCandidate) return;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(state = PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(state = PeerConnectionState.CONNECTED);
    }
}
