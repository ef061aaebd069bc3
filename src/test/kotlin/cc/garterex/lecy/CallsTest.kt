/*
 * Robolectric tests for calling: incoming-call notifications and ringing, the agora.* routes, the
 * call.* dispatcher that routes to Agora or a native WebRTC path, and native SDP signaling. Each
 * test starts its own LecyHost and registers the events it will wait for. Connection states and
 * offers arrive asynchronously, so the tests poll with await. callState() exposes ringing,
 * vibration, speakerphone, audio mode and video views for the checks. sdp builds minimal session
 * descriptions for the remote side.
 */
package cc.garterex.lecy

import android.app.NotificationManager
import android.media.Ringtone
import android.os.Looper
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.addCamera
import cc.garterex.lecy.console.callState
import cc.garterex.lecy.console.installRingtone
import cc.garterex.lecy.console.tapNotification
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallsTest {

    /**
     * Shared configuration. call.start copies it through JSONObject(appId.toString()), so the puts
     * there leave this object unchanged.
     */
    private val appId = JSONObject().put("appId", "0123456789abcdef0123456789abcdef")

    /**
     * Registers each listed event in turn.
     */
    private fun LecyHost.register(vararg events: String) =
        events.forEach { plugin("registerEvent", JSONObject().put("eventType", it)) }

    /** The data of [event]s seen so far, waiting up to 5 s for the [count]th. */
    private fun LecyHost.await(event: String, count: Int = 1): List<JSONObject> {
        val deadline = System.currentTimeMillis() + 5_000
        // Real time bounds the wait while pass(20) advances the host. A short list is returned
        // instead of failing here, so the caller's assertion reports it.
        while (events.count { it.getString("event") == event } < count && System.currentTimeMillis() < deadline) pass(20)
        return events.filter { it.getString("event") == event }.map { it.getJSONObject("data") }
    }

    private fun LecyHost.result(method: String, params: JSONObject = JSONObject()): JSONObject =
        call(method, params)!!.getJSONObject("result")

    private fun LecyHost.errorCode(method: String, params: JSONObject = JSONObject()): String =
        call(method, params)!!.getJSONObject("error").getString("code")

    /** The newest launch item, after which the queue is emptied. */
    private fun LecyHost.takeLaunchItem(): JSONObject {
        // Reads before consuming; takes the last item and throws when the queue is empty, since
        // the index would be -1.
        val items = result("app.getLaunchData").getJSONArray("items")
        call("app.consumeLaunchData")
        return items.getJSONObject(items.length() - 1)
    }

    /**
     * Every notification posted, read through the Robolectric shadow of the manager.
     */
    private fun LecyHost.notifications() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each section is "kind:mid attribute". For example, "audio:0 sendrecv" gives an m=audio line,
     * then a=mid:0, then a=sendrecv, after a fixed session header.
     */
    private fun sdp(vararg sections: String) = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        sections.joinToString("") { "m=${it.substringBefore(':')} 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:${it.substringAfter(':').substringBefore(' ')}\r\na=${it.substringAfter(' ')}\r\n" }

    @Test
    fun incomingCallRingsAndIsAnsweredFromItsNotification() {
        val host = LecyHost().start()
        // A ringtone must be installed for startRinging to have something to play.
        host.installRingtone()
        host.call("app.consumeLaunchData")
        val params = JSONObject().put("callId", "c1").put("callerName", "Ann").put("hasVideo", true).put("service", "native")
        assertEquals("c1", host.result("call.reportIncoming", params).getString("callId"))
        val posted = host.notifications().single()
        // Answer and Decline actions plus a full-screen intent.
        assertEquals(listOf("Answer", "Decline"), posted.actions.map { it.title.toString() })
        assertNotNull(posted.fullScreenIntent)
        host.call("call.startRinging")
        assertTrue(host.callState().getBoolean("ringing"))
        assertTrue(host.callState().getBoolean("vibrating"))

        // A tap on the notification body queues call.incoming; the Answer action queues
        // call.answered and removes the notification.
        host.tapNotification(null)
        assertEquals("call.incoming", host.takeLaunchItem().getString("type"))
        host.tapNotification("Answer")
        val answered = host.takeLaunchItem()
        assertEquals(listOf("call.answered", "c1", "Ann", true, "native"),
            listOf("type", "callId", "callerName", "hasVideo", "service").map { answered.get(it) })
        assertTrue(host.notifications().isEmpty())
        // Ringing and vibration end through call.stopRinging.
        host.call("call.stopRinging")
        assertFalse(host.callState().getBoolean("ringing"))
        assertFalse(host.callState().getBoolean("vibrating"))
    }

    @Test
    fun callIdsEndingDeclineAndRingingNeverStack() {
        val host = LecyHost().start()
        host.installRingtone()
        host.call("app.consumeLaunchData")
        // A blank callId is rejected with INVALID_PARAM.
        assertEquals("INVALID_PARAM", host.errorCode("call.reportEnded", JSONObject().put("callId", " ")))
        // A call without an id gets one, and Decline on its notification reports that id.
        val generated = host.result("call.reportIncoming", JSONObject().put("callerName", "Bob")).getString("callId")
        host.tapNotification("Decline", "Bob")
        val declined = host.takeLaunchItem()
        // The generated id comes back in the declined item, and the notification is gone.
        assertEquals(listOf("call.declined", generated), listOf(declined.get("type"), declined.get("callId")))
        assertTrue(host.notifications().isEmpty())
        host.call("call.reportIncoming", JSONObject().put("callId", "c2").put("callerName", "Cid"))
        // reportEnded answers ended and removes that call's notification.
        assertEquals(true, host.result("call.reportEnded", JSONObject().put("callId", "c2")).getBoolean("ended"))
        assertTrue(host.notifications().isEmpty())

        // Ringing twice keeps one ringtone playing; it stops by itself after 60 s.
        host.call("call.startRinging")
        host.call("call.startRinging")
        // Robolectric's static list of active ringtones, read by reflection; a second startRinging
        // must not add a second playing one.
        val ringtones = ReflectionHelpers.getStaticField<List<Ringtone>>(Ringtone::class.java, "sActiveRingtones")
        assertEquals(1, ringtones.count { it.isPlaying })
        // Idles the main looper past the 60 s limit, so the timed stop runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(host.callState().getBoolean("ringing"))
        assertFalse(host.callState().getBoolean("vibrating"))
    }

    @Test
    fun agoraJoinsControlsMediaAndLeaves() {
        val host = LecyHost().start()
        // The call.* names are registered too, because call.start later renames the same engine's
        // events.
        host.register("agora.connectionState", "call.connectionState")
        host.call("agora.configure", appId)
        val refused = { channel: String ->
            host.call("agora.join", JSONObject().put("channelId", channel))!!.getJSONObject("error")
                .let { "${it.getString("code")} ${it.getString("message")}" }
        }
        // A slash makes the channel name invalid; "room1" is accepted.
        assertEquals("JOIN_FAILED invalid channel name", refused("room/1"))
        val join = JSONObject().put("channelId", "room1").put("uid", 42).put("hasVideo", true)
        assertEquals(42, host.result("agora.join", join).getInt("uid"))
        // A second join while in a channel is refused.
        assertEquals("JOIN_FAILED already in a channel", refused("room2"))
        // Exactly two states, in this order.
        assertEquals(listOf("connecting", "connected"), host.await("agora.connectionState", 2).map { it.getString("state") })
        assertEquals(true, host.result("agora.muteLocalAudio", JSONObject().put("muted", true)).getBoolean("muted"))
        assertEquals(false, host.result("agora.muteLocalVideo", JSONObject().put("muted", false)).getBoolean("muted"))
        assertEquals(true, host.result("agora.switchCamera").getBoolean("ok"))
        host.call("agora.enableSpeakerphone", JSONObject().put("enabled", true))
        assertTrue(host.callState().getBoolean("speakerphone"))

        val frame = JSONObject().put("isLocal", true).put("x", 10).put("y", 20).put("width", 90).put("height", 120)
        // A local view reports uid 0.
        assertEquals(0, host.result("agora.setVideoView", frame).getInt("uid"))
        val d = host.activity.resources.displayMetrics.density
        val view = host.callState().getJSONArray("videoViews").getJSONObject(0)
        // The frame is given in dp and stored in pixels, multiplied by density and truncated; with
        // density 2.0, a width of 90 becomes 180.
        assertEquals(JSONArray(listOf(10, 20, 90, 120).map { (it * d).toInt() }).toString(), view.getJSONArray("frame").toString())
        host.call("agora.removeVideoView", JSONObject().put("isLocal", true))
        assertEquals(0, host.callState().getJSONArray("videoViews").length())
        // A join right after a leave, before the main thread runs, gets a live engine.
        host.callTogether("agora.leave" to JSONObject(), "agora.join" to join)
        // callTogether sends both calls before the main thread runs. The refusal shows that the
        // join after the leave got a live engine and is in a channel.
        assertEquals("JOIN_FAILED already in a channel", refused("room2"))
        assertEquals(true, host.result("agora.leave").getBoolean("ok"))

        // The same engine through the call dispatcher; its events are renamed to call.*.
        host.call("call.start", JSONObject(appId.toString()).put("service", "agora").put("channelId", "room2"))
        // Only the last state is checked; it must be connected.
        assertEquals("connected", host.await("call.connectionState", 2).last().getString("state"))
        host.call("call.hangup")
    }

    @Test
    fun agoraAndDispatcherErrorsAndRouting() {
        val host = LecyHost().start()
        host.register("call.connectionState")
        // Leave before any configure gives NOT_AVAILABLE; join before configure gives
        // NOT_CONFIGURED.
        assertEquals("NOT_AVAILABLE", host.errorCode("agora.leave"))
        assertEquals("NOT_CONFIGURED", host.errorCode("agora.join", JSONObject().put("channelId", "room1")))
        host.call("agora.configure", appId)
        // A blank channel id is rejected after configure.
        assertEquals("INVALID_PARAMS", host.errorCode("agora.join", JSONObject().put("channelId", " ")))

        // An unknown service name gives BAD_SERVICE.
        assertEquals("BAD_SERVICE", host.errorCode("call.start", JSONObject().put("service", "skype")))
        // setMic and setVideoFrame need a running call, while hangup, switchCamera and
        // removeVideoFrame answer ok without one.
        assertEquals("NO_CALL", host.errorCode("call.setMic"))
        assertEquals("NO_CALL", host.errorCode("call.setVideoFrame"))
        for (method in listOf("call.hangup", "call.switchCamera", "call.removeVideoFrame")) {
            assertEquals(true, host.result(method).getBoolean("ok"))
        }
        // Without a service the call goes to Agora, whose mute is the inverse of "enabled".
        host.call("call.start", JSONObject(appId.toString()).put("channelId", "room3"))
        host.await("call.connectionState", 2)
        // enabled false maps to muted true.
        assertEquals(true, host.result("call.setMic", JSONObject().put("enabled", false)).getBoolean("muted"))
        assertEquals(true, host.result("call.setSpeaker", JSONObject().put("enabled", true)).getBoolean("enabled"))
        host.call("call.hangup")
        // After hangup only frame removal still reaches the ended call.
        assertEquals("NO_CALL", host.errorCode("call.setMic"))
        // Frame removal still answers ok after hangup.
        assertEquals(true, host.result("call.removeVideoFrame").getBoolean("ok"))
    }

    @Test
    fun nativeCallOffersConnectsAndAddsVideo() {
        val host = LecyHost().start()
        // A back camera "0" and a front camera "1", so switchCamera has somewhere to go.
        host.addCamera("0", front = false)
        host.addCamera("1", front = true)
        // The threads named CaptureThread; the before snapshot lets the end check only those this
        // call started.
        val captureThreads = { Thread.getAllStackTraces().keys.filter { it.name == "CaptureThread" }.toSet() }
        val before = captureThreads()
        host.register("call.nativeRtc.localOffer", "call.nativeRtc.iceCandidate", "call.connectionState", "call.remoteJoined")
        host.call("call.start", JSONObject().put("service", "native").put("isInitiator", true))
        // As initiator with video off, the offer has an audio section only, and one ICE candidate
        // with mid "0" follows.
        val offer = host.await("call.nativeRtc.localOffer").single().getString("sdp")
        assertTrue(offer.contains("m=audio") && !offer.contains("m=video"))
        assertEquals("0", host.await("call.nativeRtc.iceCandidate").single().getString("sdpMid"))

        // The answer reuses the offer's mid "0".
        val answer = JSONObject().put("type", "answer").put("sdp", sdp("audio:0 sendrecv"))
        assertEquals(true, host.result("nativeRtc.setRemoteDescription", answer).getBoolean("ok"))
        // After the remote candidate, the connection goes connecting, then connected, and the
        // remote side is reported as joined.
        host.call("nativeRtc.addCandidate", JSONObject().put("candidate", "candidate:1 1 udp 1 127.0.0.1 5000 typ host").put("sdpMid", "0"))
        assertEquals(listOf("connecting", "connected"), host.await("call.connectionState", 2).map { it.getString("state") })
        host.await("call.remoteJoined")
        host.call("call.setMic", JSONObject().put("enabled", false))
        host.call("call.setSpeaker", JSONObject().put("enabled", true))
        // Time for the speaker change to apply before the audio state is read.
        host.pass(50)
        assertTrue(host.callState().getBoolean("speakerphone"))

        // Adding video renegotiates: a second offer now carries a video section.
        host.call("call.setVideo", JSONObject().put("enabled", true))
        // Turning video on makes the next offer carry an m=video section.
        assertTrue(host.await("call.nativeRtc.localOffer", 2).last().getString("sdp").contains("m=video"))
        host.call("call.setVideoFrame", JSONObject().put("isLocal", true))
        // The local frame is drawn by a SurfaceViewRenderer.
        assertEquals("SurfaceViewRenderer", host.callState().getJSONArray("videoViews").getJSONObject(0).getString("view"))
        assertEquals(true, host.result("call.switchCamera").getBoolean("ok"))
        host.call("call.removeVideoFrame", JSONObject().put("isLocal", true))
        assertEquals(0, host.callState().getJSONArray("videoViews").length())
        host.call("call.hangup")
        host.pass(50)
        // Hangup restores MODE_NORMAL.
        assertEquals(android.media.AudioManager.MODE_NORMAL, host.callState().getInt("audioMode"))
        // The call's capture thread ends with it.
        (captureThreads() - before).forEach { it.join(5_000); assertFalse(it.isAlive) }
    }

    @Test
    fun nativeCalleeAnswersAndSignalingErrors() {
        val host = LecyHost().start()
        host.addCamera("0", front = true)
        host.register("call.nativeRtc.localOffer", "call.nativeRtc.localAnswer", "call.remoteVideoState")
        val offer = JSONObject().put("type", "offer").put("sdp", sdp("audio:a sendrecv", "video:v sendonly"))
        // Before call.start, both signaling routes answer NOT_AVAILABLE.
        assertEquals("NOT_AVAILABLE", host.errorCode("nativeRtc.setRemoteDescription", offer))
        assertEquals("NOT_AVAILABLE", host.errorCode("nativeRtc.addCandidate"))

        // Without isInitiator, the native call waits for a remote offer.
        host.call("call.start", JSONObject().put("service", "native"))
        // The answer is emitted before the reply and follows the offer's sections and directions.
        assertEquals(true, host.result("nativeRtc.setRemoteDescription", offer).getBoolean("ok"))
        // single() proves the answer was emitted once, and already before the reply.
        val answer = host.events.single { it.getString("event") == "call.nativeRtc.localAnswer" }.getJSONObject("data").getString("sdp")
        // A sendrecv section stays sendrecv; the remote sendonly video becomes recvonly.
        assertTrue(answer.contains("a=mid:a\r\na=sendrecv") && answer.contains("a=mid:v\r\na=recvonly"))
        // The offer's video section reports remote video as enabled.
        assertEquals(true, host.await("call.remoteVideoState").single().getBoolean("enabled"))
        val late = JSONObject().put("type", "answer").put("sdp", sdp("audio:a sendrecv"))
        // A second remote answer after the exchange fails with SDP_ERROR.
        assertEquals("SDP_ERROR", host.errorCode("nativeRtc.setRemoteDescription", late))

        // Video turned on for the first time renegotiates; off and on again does not.
        host.call("call.setVideo", JSONObject().put("enabled", true))
        host.await("call.nativeRtc.localOffer")
        host.call("call.setVideo", JSONObject().put("enabled", false))
        host.call("call.setVideo", JSONObject().put("enabled", true))
        host.pass(200)
        // Only the first switch to video renegotiated, so there is still a single offer.
        assertEquals(1, host.events.count { it.getString("event") == "call.nativeRtc.localOffer" })

        host.call("call.hangup")
        // After hangup, setRemoteDescription gives NOT_STARTED, while addCandidate still answers
        // ok.
        assertEquals("NOT_STARTED", host.errorCode("nativeRtc.setRemoteDescription", offer))
        assertEquals(true, host.result("nativeRtc.addCandidate").getBoolean("ok"))
    }
}
