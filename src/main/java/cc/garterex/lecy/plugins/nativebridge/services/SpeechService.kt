/*
 * Connects Android speech recognition to JSON request callbacks, both single-shot and continuous.
 * start checks that recognition is available, builds a recognizer intent and, on the main thread,
 * replaces the recognizer with one whose listener fills the shared text and confidence fields and
 * ends each session through resolveStop. stop stores its completion as the pending stop and asks
 * the recognizer to stop listening, so its answer arrives from onResults or onError. With no
 * recognizer, stop answers at once with the stored text. cancel answers any waiting stop, then
 * tears down. Continuous calls go to SpeechContinuousHelper, which is given the same main handler.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps one SpeechRecognizer at a time; the last-text, confidence and pending-stop fields are
 * shared by all calls. The pending stop is reset whenever a session ends, the text and confidence
 * once a stop has answered them, or on the next start or cancel.
 */
class SpeechService(private val context: Context) {
    companion object {
        private const val TAG = "SpeechService"
    }

    private var recognizer: SpeechRecognizer? = null
    /**
     * Creating, stopping, cancelling and destroying the recognizer are all posted here, because
     * SpeechRecognizer must be used from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Pending stop callback — resolved after onResults/onError
    private var pendingStopCompletion: ((JSONObject) -> Unit)? = null
    /**
     * Request id of the waiting stop; a stop is only answered when both this and the completion
     * are set.
     */
    private var pendingStopId: String? = null
    /**
     * Holds the latest partial or final text; stop answers read it, and it survives a session end
     * until a stop answers it.
     */
    private var lastRecognizedText: String = ""
    private var lastConfidence: Float = 0f

    private val continuousHelper = SpeechContinuousHelper(context, mainHandler)

    fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        Log.d(TAG, "start() available=${SpeechRecognizer.isRecognitionAvailable(context)}")
        val available = SpeechRecognizer.isRecognitionAvailable(context)
        // The early error leaves all shared state untouched, so a stop that is already waiting
        // stays waiting.
        if (!available) {
            completion(BridgeResponse.error(id, "NOT_AVAILABLE", "Speech recognition not available"))
            return
        }

        // Defaults to the device locale; underscore forms such as "en_US" are normalised in
        // createRecognizerIntent.
        val locale = params.optString("locale", Locale.getDefault().toLanguageTag())
        Log.d(TAG, "start() locale=$locale")
        val intent = createRecognizerIntent(locale)

        // Reset state; a stop still waiting is answered first with the text so far, as cancel does.
        answerWaitingStop()
        lastRecognizedText = ""
        lastConfidence = 0f

        // Each start has its own flag, captured by its listener, so this start's completion fires
        // only once: success on onReadyForSpeech or an error from an early onError.
        var hasStartCompleted = false

        mainHandler.post {
            Log.d(TAG, "start() mainThread post executing")
            // Clean up any existing recognizer
            recognizer?.destroy()

            // A new recognizer is made for every start, after the previous one has been destroyed.
            val sr = SpeechRecognizer.createSpeechRecognizer(context)
            sr.setRecognitionListener(object : SimpleRecognitionListener() {
                override fun onReadyForSpeech(params: Bundle?) {
                    Log.d(TAG, "onReadyForSpeech")
                    if (!hasStartCompleted) {
                        hasStartCompleted = true
                        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
                    }
                }

                override fun onBeginningOfSpeech() {
                    Log.d(TAG, "onBeginningOfSpeech")
                }

                override fun onEndOfSpeech() {
                    Log.d(TAG, "onEndOfSpeech")
                }

                override fun onResults(results: Bundle?) {
                    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    val confidences = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)

                    // A missing bundle or list sets "" and 0f, which replaces any partial text
                    // gathered so far.
                    lastRecognizedText = matches?.firstOrNull() ?: ""
                    lastConfidence = confidences?.firstOrNull() ?: 0f

                    Log.d(TAG, "onResults text=\"${lastRecognizedText}\" confidence=$lastConfidence matches=${matches?.size} pendingStop=${pendingStopCompletion != null}")
                    // Runs even when no stop is pending, so a final result always ends the session;
                    // its text is kept for a later stop.
                    resolveStop()
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    val text = partialResults
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    Log.d(TAG, "onPartialResults text=\"${text ?: ""}\"")
                    // A null partial keeps the previous text, so a later stop reports the last
                    // non-null partial.
                    if (text != null) {
                        lastRecognizedText = text
                    }
                }

                override fun onError(error: Int) {
                    Log.e(TAG, "onError code=$error startCompleted=$hasStartCompleted pendingStop=${pendingStopCompletion != null}")
                    // An error before onReadyForSpeech fails start(); after that it ends the
                    // session and reports the last text as success. Either way the session ends.
                    if (!hasStartCompleted) {
                        hasStartCompleted = true
                        resolveStop()
                        completion(BridgeResponse.error(id, "SPEECH_ERROR", "Recognition error code: $error"))
                        return
                    }
                    // Resolve any pending stop with the last recognized text
                    resolveStop()
                }
            })

            sr.startListening(intent)
            // Until this posted block runs, stop() sees the previous recognizer or null.
            recognizer = sr
            Log.d(TAG, "startListening() called on main thread")
        }
    }

    fun stop(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        Log.d(TAG, "stop() recognizer=${recognizer != null} lastText=\"$lastRecognizedText\"")
        // No active session: the answer uses the stored values and does not clear them, so
        // repeated stops return the same text.
        if (recognizer == null) {
            completion(BridgeResponse.success(id, JSONObject().apply {
                put("text", lastRecognizedText)
                put("confidence", lastConfidence)
                put("isFinal", true)
            }))
            return
        }

        // A second stop before the session ends replaces this completion and id.
        pendingStopId = id
        pendingStopCompletion = completion

        mainHandler.post {
            recognizer?.stopListening()
            Log.d(TAG, "stopListening() called on main thread, waiting for onResults...")
            // Will be resolved in onResults / onError callback
        }
    }

    fun cancel(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A pending stop is answered first with the text so far, as stop answers; cancel answers
        // at once, before the teardown runs.
        answerWaitingStop()
        mainHandler.post {
            // Teardown runs later on the main thread, while the completion below is sent at once.
            recognizer?.cancel()
            recognizer?.destroy()
            recognizer = null
        }
        // Cleared only after answerWaitingStop, so the waiting stop still receives the old text.
        lastRecognizedText = ""
        lastConfidence = 0f
        completion(BridgeResponse.success(id, JSONObject().apply { put("ok", true) }))
    }

    /**
     * Clears the pending fields before calling back and destroys the recognizer. The text is
     * cleared only when a stop was answered; otherwise it stays for a later stop, which takes the
     * no-recognizer branch.
     */
    private fun resolveStop() {
        val cb = pendingStopCompletion
        val stopId = pendingStopId
        Log.d(TAG, "resolveStop() hasCb=${cb != null} text=\"$lastRecognizedText\" confidence=$lastConfidence")
        pendingStopCompletion = null
        pendingStopId = null

        recognizer?.destroy()
        recognizer = null

        if (cb != null && stopId != null) {
            cb(stopAnswer(stopId))
            lastRecognizedText = ""
            lastConfidence = 0f
        }
    }

    /** Answers a stop still waiting with the text so far, and forgets it. */
    private fun answerWaitingStop() {
        val stopCb = pendingStopCompletion
        val stopId = pendingStopId
        if (stopCb != null && stopId != null) stopCb(stopAnswer(stopId))
        pendingStopCompletion = null
    }

    /**
     * isFinal is always true, whether the text came from final or partial results.
     */
    private fun stopAnswer(stopId: String) = BridgeResponse.success(stopId, JSONObject().apply {
        put("text", lastRecognizedText)
        put("confidence", lastConfidence)
        put("isFinal", true)
    })

    fun startContinuous(
        id: String,
        params: JSONObject,
        completion: (JSONObject) -> Unit,
        eventCallback: (String, JSONObject) -> Unit,
    ) {
        continuousHelper.start(id, params, completion, eventCallback)
    }

    fun stopContinuous(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        continuousHelper.stop(id, completion)
    }

    /**
     * Lists the locales known to the JVM, not those the recognizer supports. The root locale's tag
     * "und" is skipped.
     */
    fun getLocales(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val locales = JSONArray()
        for (locale in Locale.getAvailableLocales()) {
            val tag = locale.toLanguageTag()
            if (tag.isNotBlank() && tag != "und") {
                locales.put(tag)
            }
        }
        completion(BridgeResponse.success(id, JSONObject().apply { put("locales", locales) }))
    }

    private fun createRecognizerIntent(locale: String): Intent {
        // Example: "en_US" becomes "en-US", which is parsed and returned as "en-US".
        val bcp47 = Locale.forLanguageTag(locale.replace("_", "-")).toLanguageTag()
        Log.d(TAG, "createRecognizerIntent bcp47=$bcp47 (from=$locale)")
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, bcp47)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // One result is requested, so the first match in onResults is the only alternative.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
    }

    /**
     * Gives no-op defaults for the optional callbacks; onResults and onError stay abstract, so
     * every listener must handle them.
     */
    abstract class SimpleRecognitionListener : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
