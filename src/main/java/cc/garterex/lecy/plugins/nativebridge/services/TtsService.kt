package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Text to speech on the system TextToSpeech engine. The engine is created on the first speak or
 * getLanguages call, and calls made while it starts wait for its init result. speak answers when
 * the utterance has been spoken (done true) or was cut off by stop or a newer speak (done false).
 */
class TtsService(private val context: Context) {

    /** The engine is created, and its state read, on the main thread only. */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /** null while the engine is starting, then whether its init succeeded. */
    private var ready: Boolean? = null
    private val waiting = mutableListOf<(TextToSpeech?) -> Unit>()
    /** Unanswered speak calls by utterance id; the engine reports progress on its own thread. */
    private val pending = ConcurrentHashMap<String, Pair<String, (JSONObject) -> Unit>>()

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {}

        override fun onDone(utteranceId: String) =
            finish(utteranceId) { BridgeResponse.success(it, JSONObject().put("done", true)) }

        override fun onStop(utteranceId: String, interrupted: Boolean) =
            finish(utteranceId) { BridgeResponse.success(it, JSONObject().put("done", false)) }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) =
            finish(utteranceId) { BridgeResponse.error(it, "TTS_ERROR", "Speech failed") }
    }

    fun speak(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val text = params.optString("text", "")
        if (text.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "text is required"))
            return
        }
        val language = params.optString("language", "")
        val rate = params.optDouble("rate", 1.0).toFloat()
        withEngine { engine ->
            if (engine == null) {
                cb(BridgeResponse.error(id, "NOT_AVAILABLE", "Text to speech not available"))
                return@withEngine
            }
            // Without a language the device locale is set, so an earlier call's language does not
            // stick; only an asked-for language that the engine lacks (negative result) is refused.
            val locale = if (language.isBlank()) {
                Locale.getDefault()
            } else {
                Locale.forLanguageTag(language.replace('_', '-'))
            }
            if (engine.setLanguage(locale) < 0 && language.isNotBlank()) {
                cb(BridgeResponse.error(id, "NOT_AVAILABLE", "Language not available: $language"))
                return@withEngine
            }
            engine.setSpeechRate(rate)
            val utteranceId = UUID.randomUUID().toString()
            pending[utteranceId] = id to cb
            // QUEUE_FLUSH cuts off what is still speaking; those calls are answered via onStop.
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) != TextToSpeech.SUCCESS) {
                finish(utteranceId) { BridgeResponse.error(it, "TTS_ERROR", "Failed to queue speech") }
            }
        }
    }

    fun stop(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        mainHandler.post {
            // An engine that was never started is not created just to stop it.
            if (ready == true) tts?.stop()
            cb(BridgeResponse.success(id, JSONObject().put("stopped", true)))
        }
    }

    fun getLanguages(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        withEngine { engine ->
            if (engine == null) {
                cb(BridgeResponse.error(id, "NOT_AVAILABLE", "Text to speech not available"))
                return@withEngine
            }
            // The languages of the engine's voices; voices is null when the engine cannot be asked.
            val tags = engine.voices.orEmpty().map { it.locale.toLanguageTag() }.distinct().sorted()
            cb(BridgeResponse.success(id, JSONObject().put("languages", JSONArray(tags))))
        }
    }

    /** Runs block on the main thread with the ready engine, or null when init failed. */
    private fun withEngine(block: (TextToSpeech?) -> Unit) {
        mainHandler.post {
            waiting.add(block)
            if (tts == null) {
                tts = TextToSpeech(context) { status ->
                    // Posted, so tts is assigned even when the engine reports during construction.
                    mainHandler.post {
                        ready = status == TextToSpeech.SUCCESS
                        runWaiting()
                    }
                }.apply { setOnUtteranceProgressListener(progressListener) }
            } else if (ready != null) {
                runWaiting()
            }
        }
    }

    private fun runWaiting() {
        val engine = if (ready == true) tts else null
        val blocks = waiting.toList()
        waiting.clear()
        blocks.forEach { it(engine) }
    }

    /** Answers a speak call once; later reports for the same utterance find nothing. */
    private fun finish(utteranceId: String, reply: (String) -> JSONObject) {
        val (id, cb) = pending.remove(utteranceId) ?: return
        cb(reply(id))
    }
}
