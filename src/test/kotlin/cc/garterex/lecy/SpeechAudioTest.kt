/*
 * Covers speech recognition, text-to-speech, microphone streaming, audio routing and the page
 * WebSocket, driving the device side through the console helpers speech, tts, mic and audio. Calls
 * that wait for the device are made with a short timeout and return null; their answer is later
 * read from the last printed reply dispatch line with lastReply, so each reply must be read before
 * another call prints. result asserts ok and returns the result, code returns the error code, and
 * events reads recorded events of a type once it has been registered.
 */
package cc.garterex.lecy

import android.Manifest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.util.Base64
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.audio
import cc.garterex.lecy.console.mic
import cc.garterex.lecy.console.speech
import cc.garterex.lecy.console.tts
import cc.garterex.lecy.stubs.LocalServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SpeechAudioTest {

    private val lines = mutableListOf<String>()
    private val host = LecyHost { lines += it }

    /** The reply printed last: how answers to calls that waited for the device are read. */
    private fun lastReply() = JSONObject(lines.last { it.startsWith("reply dispatch ") }.removePrefix("reply dispatch "))
    /**
     * The whole reply is the assertion message, so a failure shows the error.
     */
    private fun result(reply: JSONObject?) = reply!!.also { assertTrue("$it", it.getBoolean("ok")) }.getJSONObject("result")
    private fun code(reply: JSONObject?) = reply!!.getJSONObject("error").getString("code")
    private fun params(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }
    private fun register(vararg types: String) = types.forEach { host.plugin("registerEvent", params("eventType" to it)) }
    private fun events(type: String) = host.events.filter { it.getString("event") == type }.map { it.getJSONObject("data") }
    /**
     * Granting the microphone up front lets speech calls start without a prompt.
     */
    private fun grantMicrophone() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun awaitEvent(type: String): JSONObject {
        // Returns the latest event of the type, waiting up to 100 passes of 50 ms, and fails the
        // test otherwise.
        repeat(100) { events(type).lastOrNull()?.let { return it }; host.pass(50) }
        error("no $type event")
    }

    @Test
    fun speechToTextOnceAndContinuous() {
        host.start()
        grantMicrophone()
        // Before a recognizer is installed, start answers NOT_AVAILABLE.
        assertEquals("NOT_AVAILABLE", code(host.call("speech.start")))
        host.speech("install")
        // Start waits for the recognizer to be ready; the locale given as en_US reaches it as
        // en-US.
        assertNull(host.call("speech.start", params("locale" to "en_US"), 200))
        assertEquals("en-US", host.speech("ready").getString("language"))
        assertEquals(true, result(lastReply()).getBoolean("ok"))
        host.speech("partial", "hello")
        // Stop waits for the final result, which answers it with text and confidence.
        assertNull(host.call("speech.stop", timeoutMs = 200))
        host.speech("results", "hello world", 0.9)
        val final = result(lastReply())
        assertEquals("hello world", final.getString("text"))
        assertEquals(0.9, final.getDouble("confidence"), 1e-6)
        // A recognizer error before it is ready fails start.
        assertNull(host.call("speech.start", timeoutMs = 200))
        // Error code 9 before ready fails the pending start with SPEECH_ERROR.
        host.speech("error", code = 9)
        assertEquals("SPEECH_ERROR", code(lastReply()))
        // That session is over: a stop answers at once.
        assertEquals("", result(host.call("speech.stop")).getString("text"))

        register("speechText")
        // deltaSeconds 1.0 sets the pace at which partial text goes to the page as speechText
        // events.
        result(host.call("speech.startContinuous", params("locale" to "de-DE", "deltaSeconds" to 1.0)))
        host.speech("partial", "guten")
        host.pass(1100)
        // The final result emits only what is new after the text already sent: guten, then tag.
        host.speech("results", "guten tag")
        // Restarted 150 ms after the result, so the next session's text counts from its start.
        host.pass(200)
        host.speech("partial", "es dir")
        result(host.call("speech.stopContinuous"))
        host.pass(300)
        // A result coming after stopContinuous emits nothing, so late is absent from the events.
        host.speech("results", "late")
        assertEquals(listOf("guten", "tag", "es dir"), events("speechText").map { it.getString("text") })
    }

    @Test
    fun speechSessionsEndWithTheirLastTextOrNothing() {
        host.start()
        grantMicrophone()
        // Continuous mode also needs an installed recognizer.
        assertEquals("NOT_AVAILABLE", code(host.call("speech.startContinuous")))
        // No live recognizer: the stored text at once.
        assertEquals("", result(host.call("speech.stop")).getString("text"))
        host.speech("install")
        // An error after ready answers the pending stop with the last partial text.
        host.call("speech.start", timeoutMs = 200)
        host.speech("ready")
        host.speech("partial", "abc")
        assertNull(host.call("speech.stop", timeoutMs = 200))
        // Error code 7 after ready answers the pending stop with the last partial, abc.
        host.speech("error", code = 7)
        assertEquals("abc", result(lastReply()).getString("text"))
        // A final result with no stop pending ends the session; a later stop answers its text.
        host.call("speech.start", timeoutMs = 200)
        host.speech("ready")
        // The host reports the recognizer destroyed after a result no stop was waiting for.
        assertTrue(host.speech("results", "unasked", 0.66).getBoolean("destroyed"))
        val unasked = result(host.call("speech.stop"))
        assertEquals("unasked", unasked.getString("text"))
        assertEquals(0.66, unasked.getDouble("confidence"), 1e-6)
        // So does an error after a partial text.
        host.call("speech.start", timeoutMs = 200)
        host.speech("ready")
        host.speech("partial", "bonjour")
        host.speech("error", code = 7)
        assertEquals("bonjour", result(host.call("speech.stop")).getString("text"))
        // Cancel answers a pending stop with the text so far: a later result answers nothing.
        host.call("speech.start", timeoutMs = 200)
        host.speech("ready")
        host.speech("partial", "half")
        assertNull(host.call("speech.stop", timeoutMs = 200))
        result(host.call("speech.cancel"))
        val replies = lines.filter { it.startsWith("reply dispatch ") }
        // The cancel reply is printed last, so the stop's answer is the second-to-last reply.
        assertEquals("half", result(JSONObject(replies[replies.size - 2].removePrefix("reply dispatch "))).getString("text"))
        host.speech("results", "late")
        // The reply count is unchanged after the late result.
        assertEquals(replies.size, lines.count { it.startsWith("reply dispatch ") })
    }

    @Test
    fun textToSpeechSpeaksInTheAskedLanguageAndRate() {
        host.start()
        // The engine offers only French and American English.
        host.tts(languages = listOf("fr-FR", "en-US"))
        // The engine starts on the first call, which waits for its init.
        assertNull(host.call("tts.speak", params("text" to "Bonjour", "language" to "fr_FR", "rate" to 1.5), 200))
        // The init result answers the speak call that was waiting.
        var engine = host.tts(init = TextToSpeech.SUCCESS)
        assertEquals(true, result(lastReply()).getBoolean("done"))
        assertEquals("fr-FR", engine.getString("language"))
        assertEquals(1.5, engine.getDouble("rate"), 1e-6)
        // German is not offered, so speak answers NOT_AVAILABLE.
        assertEquals("NOT_AVAILABLE", code(host.call("tts.speak", params("text" to "Hallo", "language" to "de-DE"))))
        // Without a language or rate, the device locale and the normal rate, not the last call's.
        assertEquals(true, result(host.call("tts.speak", params("text" to "Hello"))).getBoolean("done"))
        engine = host.tts()
        assertEquals(Locale.getDefault().toLanguageTag(), engine.getString("language"))
        assertEquals(1.0, engine.getDouble("rate"), 1e-6)
        // Only the two spoken texts are listed; the refused one was never spoken.
        assertEquals("[\"Bonjour\",\"Hello\"]", engine.getJSONArray("spoken").toString())
        // The languages come back as en-US then fr-FR, though offered in the other order.
        assertEquals("[\"en-US\",\"fr-FR\"]", result(host.call("tts.getLanguages")).getJSONArray("languages").toString())
        assertEquals(true, result(host.call("tts.stop")).getBoolean("stopped"))
        assertTrue(host.tts().getBoolean("stopped"))
    }

    @Test
    fun textToSpeechRefusesBlankTextAndAFailedEngine() {
        host.start()
        // Blank text is refused before any engine is made, and stop makes none either.
        assertEquals("INVALID_PARAMS", code(host.call("tts.speak", params("text" to "  "))))
        result(host.call("tts.stop"))
        assertFalse("no engine for a refusal or a stop", host.tts().getBoolean("engine"))
        assertNull(host.call("tts.speak", params("text" to "Hello"), 200))
        // Init failing answers the waiting speak and later calls with NOT_AVAILABLE.
        host.tts(init = TextToSpeech.ERROR)
        assertEquals("NOT_AVAILABLE", code(lastReply()))
        assertEquals("NOT_AVAILABLE", code(host.call("tts.getLanguages")))
    }

    @Test
    fun microphoneStreamsLittleEndianPcmChunks() {
        host.start()
        register("audioStreamChunk")
        // 17 samples including both 16-bit extremes, to show the byte order and sign survive.
        host.mic(listOf(1, -1, 256, 32767, -32768, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13))
        // Start waits for the microphone permission, answered next.
        assertNull(host.call("audioStream.start", params("sampleRate" to 8000, "chunkDurationMs" to 1), 200))
        host.answerPermission(true)
        assertEquals(8000, result(lastReply()).getInt("sampleRate"))
        // Waits up to 100 passes of 20 ms for two chunks.
        repeat(100) { if (events("audioStreamChunk").size < 2) host.pass(20) }
        result(host.call("audioStream.stop"))
        // Samples fed after stop must not produce chunks.
        host.mic(listOf(1, 2, 3, 4, 5, 6, 7, 8))
        host.pass(200)
        // 8000 Hz for 1 ms: 8 samples a chunk; the 17th sample waits for a whole chunk.
        val samples = events("audioStreamChunk").map { chunk ->
            val bytes = ByteBuffer.wrap(Base64.decode(chunk.getString("audio"), Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN)
            // Two bytes per sample, read as little-endian signed shorts.
            List(bytes.remaining() / 2) { bytes.short.toInt() }
        }
        assertEquals(listOf(listOf(1, -1, 256, 32767, -32768, 2, 3, 4), listOf(5, 6, 7, 8, 9, 10, 11, 12)), samples)
        // A sample rate of 1 cannot be recorded and gives AUDIO_STREAM_ERROR.
        assertEquals("AUDIO_STREAM_ERROR", code(host.call("audioStream.start", params("sampleRate" to 1))))
    }

    @Test
    fun audioRoutingTurnsTheSpeakerOnAndOff() {
        host.start()
        result(host.call("audio.configureSession"))
        // configureSession sets the audio mode to in-communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.audio().getInt("mode"))
        // No speaker listed: routing is left alone, and the reply still echoes the request.
        assertEquals(true, result(host.call("audio.setSpeaker", params("enabled" to true))).getBoolean("enabled"))
        assertFalse(host.audio().has("communicationDevice"))
        // Lists an earpiece and a speaker as available devices.
        host.audio(listOf("earpiece", "speaker"))
        result(host.call("audio.setSpeaker", params("enabled" to true)))
        assertEquals("speaker", host.audio().getString("communicationDevice"))
        // Turning the speaker off clears the communication device.
        assertEquals(false, result(host.call("audio.setSpeaker", params("enabled" to false))).getBoolean("enabled"))
        assertFalse(host.audio().has("communicationDevice"))
    }

    @Test
    fun webSocketEchoesAndCloses() {
        val server = LocalServer().apply { start() }
        try {
            host.start()
            register("wsOpen", "wsMessage", "wsClose", "wsError")
            // Sending before any connect answers WS_NOT_CONNECTED.
            assertEquals("WS_NOT_CONNECTED", code(host.call("ws.send", params("text" to "early"))))
            // Binds a free port and closes it at once, so nothing listens there and the connect
            // ends in wsError.
            val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            result(host.call("ws.connect", params("url" to "ws://127.0.0.1:$closedPort/ws")))
            awaitEvent("wsError")
            val url = server.url("/ws").replace("http", "ws")
            result(host.call("ws.connect", params("url" to url, "headers" to params("X-Token" to "abc"))))
            awaitEvent("wsOpen")
            // Headers given to connect reach the server with the upgrade request.
            assertEquals("abc", server.wsRequests.last()["X-Token"])
            // A bad URL leaves the open socket as it is.
            assertEquals("NATIVE_ERROR", code(host.call("ws.connect", params("url" to "no-scheme"))))
            assertEquals(true, result(host.call("ws.send", params("text" to "hello echo"))).getBoolean("sent"))
            assertEquals("hello echo", awaitEvent("wsMessage").getString("text"))
            // Connecting again replaces the open socket without an error for the old one.
            result(host.call("ws.connect", params("url" to url)))
            // Waits for the second open event from the new socket.
            repeat(100) { if (events("wsOpen").size < 2) host.pass(50) }
            assertEquals(true, result(host.call("ws.close", params("reason" to "bye"))).getBoolean("closed"))
            // Close code 1000 is the WebSocket normal closure.
            assertEquals(1000, awaitEvent("wsClose").getInt("code"))
            // The only error is the one from the closed port.
            assertEquals(1, events("wsError").size)
            assertEquals("WS_NOT_CONNECTED", code(host.call("ws.send", params("text" to "late"))))
        } finally {
            server.shutdown()
        }
    }
}
