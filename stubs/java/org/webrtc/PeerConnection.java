// Stand-in for WebRTC (org.webrtc.PeerConnection); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Unified Plan peer connection without a media engine. Offers and answers are written from the
 * connection's transceivers (one m-section per track kind, opus or VP8, its own ICE ufrag/pwd)
 * and the signaling state machine follows WebRTC's, failing wrong-state calls the same way.
 * ICE is real but local: the first setLocalDescription opens one UDP socket on 127.0.0.1 (shared
 * by all sections, as BUNDLE) and reports it as a host candidate; ICE servers are not contacted.
 * Once the peer's description and a candidate are known, STUN binding checks signed with the
 * ICE passwords are sent every 500 ms; a verified answer makes the connection CONNECTED (there is
 * no DTLS), and 30 s without one makes it FAILED. All callbacks run on the signaling thread.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, FAILED, CLOSED }

    /** Connection events. This stand-in never calls onAddStream, onRemoveStream, onDataChannel, onAddTrack, onIceCandidatesRemoved or onIceConnectionReceivingChange. */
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

    /** Connection settings; the ICE servers are kept but, with host candidates only, never contacted. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final int STUN_MAGIC = 0x2112A442;
    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_SUCCESS = 0x0101;
    private static final int ATTR_USERNAME = 0x0006;
    private static final int ATTR_MESSAGE_INTEGRITY = 0x0008;
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final Observer observer;
    private final ScheduledExecutorService signaling = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final String ufrag = randomIceString(4);
    private final String pwd = randomIceString(24);
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    // In m-line order; transceivers not yet in any description come last with a null mid.
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private int remoteSectionCount;
    private int nextMid;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private String remoteUfrag;
    private String remotePwd;
    private DatagramSocket socket;
    private final Set<InetSocketAddress> targets = new LinkedHashSet<>();
    private final Set<ByteBuffer> pendingChecks = new HashSet<>();
    private ScheduledFuture<?> checks;
    private long checksStartedAt;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(true)));
            }
        });
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(false)));
            }
        });
    }

    /** Applies a description this connection created; the first one starts ICE gathering. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            boolean allowed = offer
                    ? signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER
                    : signalingState == SignalingState.HAVE_REMOTE_OFFER;
            if (!allowed) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + stateName());
                return;
            }
            setSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gather();
        });
    }

    /**
     * Applies the peer's offer or answer: maps its m-sections onto transceivers (creating them for
     * new sections), takes its ICE credentials and candidates, and reports onTrack for each section
     * the peer starts sending on.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            String failure = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: ";
            Remote remote;
            try {
                remote = Remote.parse(sdp.description);
            } catch (RuntimeException e) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription. " + e.getMessage());
                return;
            }
            boolean allowed = offer
                    ? signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER
                    : signalingState == SignalingState.HAVE_LOCAL_OFFER;
            if (!allowed) {
                sdpObserver.onSetFailure(failure + "Called in wrong state: " + stateName());
                return;
            }
            if (remote.ufrag == null || remote.pwd == null) {
                sdpObserver.onSetFailure(failure + "Called with SDP without ice-ufrag and ice-pwd.");
                return;
            }
            // Sections already offered or negotiated keep their places: an answer must match the
            // offer's m-lines, and a new offer may only add sections after them.
            List<RtpTransceiver> known = new ArrayList<>();
            for (RtpTransceiver t : transceivers) if (t.mid != null) known.add(t);
            boolean ordered = offer ? remote.sections.size() >= known.size() : remote.sections.size() == known.size();
            for (int i = 0; ordered && i < known.size(); i++) ordered = known.get(i).mid.equals(remote.sections.get(i).mid);
            if (!ordered) {
                sdpObserver.onSetFailure(failure + "The order of m-lines in " + (offer ? "subsequent offer" : "answer")
                        + " doesn't match order from " + (offer ? "previous offer/answer." : "offer."));
                return;
            }
            setSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            List<RtpTransceiver> inOrder = new ArrayList<>();
            for (int i = 0; i < remote.sections.size(); i++) {
                Section section = remote.sections.get(i);
                RtpTransceiver t = i < known.size() ? known.get(i) : unassociated(section.kind);
                if (t == null) t = new RtpTransceiver(section.kind);
                t.mid = section.mid;
                inOrder.add(t);
            }
            for (RtpTransceiver t : transceivers) if (!inOrder.contains(t)) inOrder.add(t);
            transceivers.clear();
            transceivers.addAll(inOrder);
            remoteSectionCount = remote.sections.size();
            remoteUfrag = remote.ufrag;
            remotePwd = remote.pwd;
            for (String candidate : remote.candidates) addTarget(candidate);
            for (int i = 0; i < remoteSectionCount; i++) applyRemoteSection(transceivers.get(i), remote.sections.get(i));
            sdpObserver.onSetSuccess();
            maybeStartChecks();
        });
    }

    /** Takes one of the peer's candidates; false before its description, or for a line that is no usable UDP candidate. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remotePwd == null || signalingState == SignalingState.CLOSED || !addTarget(candidate.sdp)) return false;
        post(this::maybeStartChecks);
        return true;
    }

    /** Sends the track on a free transceiver of its kind, or on a new one. */
    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (signalingState == SignalingState.CLOSED) throw new IllegalStateException("C++ addTrack failed.");
        RtpTransceiver transceiver = null;
        for (RtpTransceiver t : transceivers) {
            if (t.kind.equals(track.kind) && t.sender == null && t.rejected == null) {
                transceiver = t;
                break;
            }
        }
        if (transceiver == null) {
            transceiver = new RtpTransceiver(track.kind);
            transceivers.add(transceiver);
        }
        transceiver.sender = track;
        transceiver.streamIds = streamIds;
        if (signalingState == SignalingState.STABLE) post(observer::onRenegotiationNeeded);
    }

    public synchronized List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) if (t.receiver != null && t.rejected == null) receivers.add(t.receiver);
        return receivers;
    }

    /** Stops ICE and closes the socket; as in WebRTC, closing fires no state callbacks. */
    public synchronized void close() {
        if (signalingState == SignalingState.CLOSED) return;
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        if (checks != null) checks.cancel(false);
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
        int count = offer ? transceivers.size() : remoteSectionCount;
        for (int i = 0; i < count; i++) {
            RtpTransceiver t = transceivers.get(i);
            if (t.mid == null) t.mid = newMid();
            if (t.rejected != null) {
                media.append("m=").append(t.kind).append(" 0 ").append(t.rejected).append("\r\n")
                        .append("c=IN IP4 0.0.0.0\r\na=mid:").append(t.mid).append("\r\na=inactive\r\n");
                continue;
            }
            bundle.append(' ').append(t.mid);
            // An offer says what this side wants; an answer also follows what the peer offered.
            boolean peerReceives = offer || t.remoteDirection.equals("sendrecv") || t.remoteDirection.equals("recvonly");
            boolean peerSends = offer || t.remoteDirection.equals("sendrecv") || t.remoteDirection.equals("sendonly");
            boolean send = t.sender != null && peerReceives;
            media.append("m=").append(t.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(t.payloadType).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=ice-options:trickle\r\n")
                    .append("a=mid:").append(t.mid).append("\r\n")
                    .append(send ? (peerSends ? "a=sendrecv" : "a=sendonly") : (peerSends ? "a=recvonly" : "a=inactive")).append("\r\n");
            if (send) {
                media.append("a=msid:").append(t.streamIds.isEmpty() ? "-" : t.streamIds.get(0)).append(' ').append(t.sender.id).append("\r\n");
            }
            media.append("a=rtcp-mux\r\n")
                    .append("a=rtpmap:").append(t.payloadType).append(' ').append(t.codec).append("\r\n");
        }
        return "v=0\r\no=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + (bundle.length() > 0 ? "a=group:BUNDLE" + bundle + "\r\n" : "") + media;
    }

    private void applyRemoteSection(RtpTransceiver t, Section section) {
        String payloadType = t.rejected != null || t.receiver == null || section.port == 0 ? null
                : section.payloadFor(t.kind.equals("audio") ? "opus/" : "vp8/");
        if (payloadType == null) {
            // Refused by the peer, or no codec in common: the section is rejected for good.
            t.rejected = section.rest;
            t.receiving = false;
            return;
        }
        t.payloadType = payloadType;
        t.codec = section.rtpmap.get(payloadType);
        t.remoteDirection = section.direction;
        boolean peerSends = section.direction.equals("sendrecv") || section.direction.equals("sendonly");
        boolean started = peerSends && !t.receiving;
        t.receiving = peerSends;
        if (started) observer.onTrack(t);
    }

    private RtpTransceiver unassociated(String kind) {
        for (RtpTransceiver t : transceivers) if (t.mid == null && t.kind.equals(kind) && t.rejected == null) return t;
        return null;
    }

    private String newMid() {
        while (true) {
            String mid = String.valueOf(nextMid++);
            boolean used = false;
            for (RtpTransceiver t : transceivers) used |= mid.equals(t.mid);
            if (!used) return mid;
        }
    }

    private String stateName() {
        return signalingState.name().toLowerCase(Locale.US).replace('_', '-');
    }

    private void setSignalingState(SignalingState state) {
        if (state == signalingState) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceState(IceConnectionState ice, PeerConnectionState connection) {
        iceState = ice;
        observer.onIceConnectionChange(ice);
        observer.onConnectionChange(connection);
    }

    /** Opens the one socket all sections share and reports its host candidate. */
    private void gather() {
        if (socket != null) return;
        int index = -1;
        for (int i = 0; i < transceivers.size() && index < 0; i++) {
            if (transceivers.get(i).mid != null && transceivers.get(i).rejected == null) index = i;
        }
        if (index < 0) return; // no media section to gather for yet
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            socket = s;
            Thread reader = new Thread(() -> receive(s), "ice_receive");
            reader.setDaemon(true);
            reader.start();
            observer.onIceCandidate(new IceCandidate(transceivers.get(index).mid, index,
                    "candidate:1 1 udp 2130706431 127.0.0.1 " + s.getLocalPort() + " typ host generation 0 ufrag " + ufrag));
        } catch (IOException e) {
            // No local socket: gathering ends without candidates.
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        maybeStartChecks();
    }

    private boolean addTarget(String candidateLine) {
        String[] f = candidateLine.replaceFirst("^(a=)?candidate:", "").split(" ");
        // Only component 1 over UDP is used: RTCP is multiplexed and there is no TCP transport.
        if (f.length < 8 || !f[1].equals("1") || !f[2].equalsIgnoreCase("udp")) return false;
        try {
            InetSocketAddress address = new InetSocketAddress(f[4], Integer.parseInt(f[5]));
            if (address.isUnresolved()) return false;
            targets.add(address);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void maybeStartChecks() {
        if (checks != null || socket == null || remotePwd == null || targets.isEmpty() || signalingState == SignalingState.CLOSED) return;
        setIceState(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
        checksStartedAt = System.currentTimeMillis();
        checks = signaling.scheduleWithFixedDelay(this::check, 0, 500, TimeUnit.MILLISECONDS);
    }

    private synchronized void check() {
        if (iceState != IceConnectionState.CHECKING) return;
        if (System.currentTimeMillis() - checksStartedAt > 30_000) {
            checks.cancel(false);
            setIceState(IceConnectionState.FAILED, PeerConnectionState.FAILED);
            return;
        }
        for (InetSocketAddress target : targets) {
            byte[] transactionId = new byte[12];
            random.nextBytes(transactionId);
            pendingChecks.add(ByteBuffer.wrap(transactionId));
            send(stun(BINDING_REQUEST, transactionId, remoteUfrag + ":" + ufrag, remotePwd), target);
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return; // the socket was closed
            }
            byte[] message = Arrays.copyOf(packet.getData(), packet.getLength());
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            post(() -> onPacket(message, from));
        }
    }

    private void onPacket(byte[] message, InetSocketAddress from) {
        if (message.length < 20 || ByteBuffer.wrap(message).getInt(4) != STUN_MAGIC || signalingState == SignalingState.CLOSED) return;
        int type = ByteBuffer.wrap(message).getShort(0) & 0xffff;
        if (type == BINDING_REQUEST) {
            // The peer's check: answered when it names this side's ufrag and is signed with this side's pwd.
            String username = verify(message, pwd);
            if (username == null || !username.startsWith(ufrag + ":")) return;
            send(stun(BINDING_SUCCESS, Arrays.copyOfRange(message, 8, 20), null, pwd), from);
            // The peer is reachable where it sent from (a peer-reflexive candidate).
            targets.add(from);
            maybeStartChecks();
        } else if (type == BINDING_SUCCESS && iceState == IceConnectionState.CHECKING
                && pendingChecks.remove(ByteBuffer.wrap(message, 8, 12)) && verify(message, remotePwd) != null) {
            // With no DTLS here, one answered check makes the connection connected.
            checks.cancel(false);
            setIceState(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
        }
    }

    private void send(byte[] message, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(message, message.length, to));
        } catch (IOException e) {
            // Lost like any UDP packet; the next check goes out anyway.
        }
    }

    /** A STUN message with an optional USERNAME and a MESSAGE-INTEGRITY keyed with the password. */
    private static byte[] stun(int type, byte[] transactionId, String username, String password) {
        byte[] user = username == null ? new byte[0] : username.getBytes(StandardCharsets.UTF_8);
        int userAttribute = username == null ? 0 : 4 + (user.length + 3) / 4 * 4;
        ByteBuffer b = ByteBuffer.allocate(20 + userAttribute + 24);
        b.putShort((short) type).putShort((short) (userAttribute + 24)).putInt(STUN_MAGIC).put(transactionId);
        if (username != null) {
            b.putShort((short) ATTR_USERNAME).putShort((short) user.length).put(user);
            b.position(20 + userAttribute);
        }
        byte[] mac = hmacSha1(password, Arrays.copyOf(b.array(), b.position()));
        b.putShort((short) ATTR_MESSAGE_INTEGRITY).putShort((short) 20).put(mac);
        return b.array();
    }

    /** The USERNAME ("" when absent) of a message whose MESSAGE-INTEGRITY checks out with the password, else null. */
    private static String verify(byte[] m, String password) {
        String username = "";
        int end = Math.min(m.length, 20 + (ByteBuffer.wrap(m).getShort(2) & 0xffff));
        for (int i = 20; i + 4 <= end; ) {
            int type = ByteBuffer.wrap(m).getShort(i) & 0xffff;
            int length = ByteBuffer.wrap(m).getShort(i + 2) & 0xffff;
            if (i + 4 + length > end) return null;
            if (type == ATTR_USERNAME) username = new String(m, i + 4, length, StandardCharsets.UTF_8);
            if (type == ATTR_MESSAGE_INTEGRITY && length == 20) {
                // Signed over everything before this attribute, with the length counting up to its end.
                byte[] signed = Arrays.copyOf(m, i);
                ByteBuffer.wrap(signed).putShort(2, (short) (i - 20 + 24));
                byte[] expected = hmacSha1(password, signed);
                return MessageDigest.isEqual(expected, Arrays.copyOfRange(m, i + 4, i + 24)) ? username : null;
            }
            i += 4 + (length + 3) / 4 * 4;
        }
        return null;
    }

    private static byte[] hmacSha1(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomIceString(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(ICE_CHARS.charAt(random.nextInt(ICE_CHARS.length())));
        return s.toString();
    }

    /** One m-section of the peer's description. */
    private static final class Section {
        final String kind;
        final int port;
        final String rest; // protocol and formats, as on the m= line
        final Map<String, String> rtpmap = new HashMap<>();
        String mid;
        String direction = "sendrecv";

        Section(String kind, int port, String rest, String mid) {
            this.kind = kind;
            this.port = port;
            this.rest = rest;
            this.mid = mid;
        }

        /** The first listed payload type whose codec name starts with the prefix, or null. */
        String payloadFor(String codecPrefix) {
            for (String format : rest.split(" ")) {
                String codec = rtpmap.get(format);
                if (codec != null && codec.toLowerCase(Locale.US).startsWith(codecPrefix)) return format;
            }
            return null;
        }
    }

    /** What is read from the peer's description: its m-sections, ICE credentials and candidates. */
    private static final class Remote {
        final List<Section> sections = new ArrayList<>();
        final List<String> candidates = new ArrayList<>();
        String ufrag;
        String pwd;

        static Remote parse(String sdp) {
            if (!sdp.startsWith("v=")) throw new IllegalArgumentException("Expect line: v=");
            Remote remote = new Remote();
            Section section = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] f = line.substring(2).split(" ", 3);
                    if (f.length < 3) throw new IllegalArgumentException("Invalid m= line: " + line);
                    // A section without a=mid is known by its index.
                    section = new Section(f[0], Integer.parseInt(f[1].split("/")[0]), f[2], String.valueOf(remote.sections.size()));
                    remote.sections.add(section);
                } else if (line.startsWith("a=ice-ufrag:")) {
                    if (remote.ufrag == null) remote.ufrag = line.substring(12);
                } else if (line.startsWith("a=ice-pwd:")) {
                    if (remote.pwd == null) remote.pwd = line.substring(10);
                } else if (line.startsWith("a=candidate:")) {
                    remote.candidates.add(line.substring(2));
                } else if (section != null && line.startsWith("a=mid:")) {
                    section.mid = line.substring(6);
                } else if (section != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    section.direction = line.substring(2);
                } else if (section != null && line.startsWith("a=rtpmap:")) {
                    String[] f = line.substring(9).split(" ", 2);
                    if (f.length == 2) section.rtpmap.put(f[0], f[1]);
                }
            }
            return remote;
        }
    }
}
