/*
 * Runs speech recognition in a loop, passing recognized text to an event callback in chunks until
 * stopped. start records the locale, interval and callback, marks the helper active, and has
 * startListening build a fresh SpeechRecognizer on the main handler. Each final result or error
 * emits pending text and, while the helper is active, schedules restart, which begins a new
 * recognizer session. A repeating timer on the same handler emits only the text added since the
 * last emission. stop flushes that text, clears all state and destroys the recognizer; recognizer
 * creation and teardown both run on the main handler.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import org.json.JSONObject
import java.util.Locale

/**
 * Manages continuous speech recognition with text delta emission.
 *
 * Unlike single-shot recognition, this restarts listening automatically
 * after each result/error until explicitly stopped.
 *
 * Text deltas are emitted through the event callback periodically (every [emitIntervalMs]).
 */
class SpeechContinuousHelper(private val context: Context, private val mainHandler: Handler) {
    companion object {
        private const val TAG = "SpeechContinuous"
    }

    /**
     * Volatile because it is read inside handler callbacks and timer runs. Clearing it ends both
     * the restart loop and the timer's rescheduling.
     */
    @Volatile private var isActive: Boolean = false
    private var recognizer: SpeechRecognizer? = null
    private var locale: String? = null
    private var eventCallback: ((String, JSONObject) -> Unit)? = null
    private var lastRecognizedText: String = ""
    /**
     * Length of lastRecognizedText already sent. Both fields are reset at the start of each
     * listening session.
     */
    private var lastEmittedLength: Int = 0
    private var emitIntervalMs: Long = 3000
    private var emitDeltaRunnable: Runnable? = null

    /**
     * Starts continuous recognition for the requested locale.
     */
    fun start(
        id: String,
        params: JSONObject,
        completion: (JSONObject) -> Unit,
        eventCallback: (String, JSONObject) -> Unit
    ) {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            completion(BridgeResponse.error(id, "NOT_AVAILABLE", "Speech recognition not available"))
            return
        }

        val locale = params.optString("locale", Locale.getDefault().toLanguageTag())
        // Seconds are converted to milliseconds, so deltaSeconds 1.5 gives 1500; with no key the
        // interval is 3000.
        emitIntervalMs = (params.optDouble("deltaSeconds", 3.0) * 1000).toLong()
        this.locale = locale
        this.eventCallback = eventCallback
        isActive = true

        startListening(locale, eventCallback)

        // Answered as soon as setup is posted to the handler, before the recognizer has actually
        // started listening.
        completion(BridgeResponse.success(id, JSONObject().apply {
            put("ok", true)
        }))
    }

    /**
     * Stops continuous recognition.
     */
    fun stop(id: String, completion: (JSONObject) -> Unit) {
        // Emit accumulated text before stopping
        emitDeltaText()

        // The flush above must run while isActive is still true, because emitDeltaText returns
        // early once it is false.
        stopEmitTimer()
        isActive = false
        locale = null
        eventCallback = null
        lastRecognizedText = ""
        lastEmittedLength = 0

        // Teardown is posted to the main handler, like creation in startListening.
        mainHandler.post {
            recognizer?.stopListening()
            recognizer?.destroy()
            recognizer = null
        }

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("ok", true)
        }))
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private fun startListening(locale: String, eventCallback: (String, JSONObject) -> Unit) {
        val intent = createRecognizerIntent(locale)

        // Reset tracking for this listening session
        lastRecognizedText = ""
        lastEmittedLength = 0

        mainHandler.post {
            // Any previous recognizer is destroyed before a new one is created, so restarts keep
            // only one instance.
            recognizer?.destroy()
            val sr = SpeechRecognizer.createSpeechRecognizer(context)
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}

                override fun onPartialResults(partialResults: Bundle?) {
                    val texts = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    val text = texts?.firstOrNull() ?: ""
                    // Blank partial results are ignored so they cannot erase text still waiting to
                    // be emitted.
                    if (text.isNotBlank()) {
                        lastRecognizedText = text
                    }
                }

                override fun onResults(results: Bundle?) {
                    val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    val text = texts?.firstOrNull() ?: ""
                    if (text.isNotBlank()) {
                        lastRecognizedText = text
                    }
                    // Emit any remaining accumulated text
                    emitDeltaText()
                    // Auto-restart continuous recognition
                    if (isActive) {
                        restart()
                    }
                }

                override fun onError(error: Int) {
                    Log.e(TAG, "Continuous recognition error: $error")
                    // Emit any remaining accumulated text before restart
                    emitDeltaText()
                    // Auto-restart on error if still active
                    if (isActive) {
                        restart()
                    }
                }
            })
            sr.startListening(intent)
            recognizer = sr
            // The emit timer restarts with each new session, so the interval counts from when
            // listening began.
            startEmitTimer()
        }
    }

    private fun restart() {
        // If stop has already cleared locale or callback, no restart is scheduled.
        val loc = locale ?: return
        val cb = eventCallback ?: return
        mainHandler.postDelayed({
            // Rechecked after the delay, so a stop during the delay prevents a new session.
            if (isActive) {
                startListening(loc, cb)
            }
        }, 150)
    }

    private fun startEmitTimer() {
        // Removing any earlier runnable first keeps a single timer chain on the handler.
        stopEmitTimer()
        val runnable = object : Runnable {
            override fun run() {
                emitDeltaText()
                if (isActive) {
                    mainHandler.postDelayed(this, emitIntervalMs)
                }
            }
        }
        emitDeltaRunnable = runnable
        mainHandler.postDelayed(runnable, emitIntervalMs)
    }

    private fun stopEmitTimer() {
        emitDeltaRunnable?.let { mainHandler.removeCallbacks(it) }
        emitDeltaRunnable = null
    }

    /**
     * Sends only the text recognized since the last emission as a "speechText" event
     * with the keys "text" and "isFinal".
     */
    private fun emitDeltaText() {
        if (!isActive) return
        val cb = eventCallback ?: return
        val currentText = lastRecognizedText
        // Only growth is emitted. With "hello world" after 5 characters were sent, the delta is
        // "world" and the count becomes 11. If a later partial result is shorter than what was
        // sent, nothing is emitted until the text grows past that length.
        if (currentText.length > lastEmittedLength) {
            val delta = currentText.substring(lastEmittedLength).trim()
            // A whitespace-only delta is skipped without advancing lastEmittedLength, so it stays
            // pending and is included in a later delta.
            if (delta.isEmpty()) return
            lastEmittedLength = currentText.length
            cb("speechText", JSONObject().apply {
                put("text", delta)
                put("isFinal", true)
            })
        }
    }

    private fun createRecognizerIntent(locale: String): Intent {
        // Underscores become hyphens so tags such as en_US parse as en-US.
        val localeTag = Locale.forLanguageTag(locale.replace("_", "-")).toLanguageTag()
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
    }
}
