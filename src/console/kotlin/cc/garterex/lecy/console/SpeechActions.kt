package cc.garterex.lecy.console

import android.content.ComponentName
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

// The device's part for speech and audio: Robolectric's shadows are the speech recognizer, the
// text-to-speech engine, the microphone and the audio manager; these actions feed them and answer
// what the device now holds.

/**
 * The speech recognizer. `install` puts a recognition service on the device; `ready`, `partial`
 * (text), `results` (text, confidence), `error` (code) and `end` are what the latest recognizer
 * reports to its listener.
 */
fun LecyHost.speech(event: String, text: String = "", confidence: Double = 0.0, code: Int = 0): JSONObject {
    if (event == "install") {
        val service = ComponentName("com.example.recognizer", "com.example.recognizer.RecognizerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        return JSONObject().put("available", SpeechRecognizer.isRecognitionAvailable(app))
    }
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("no recognizer was created"))
    val heard = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(confidence.toFloat()))
    }
    when (event) {
        "ready" -> recognizer.triggerOnReadyForSpeech(Bundle())
        "partial" -> recognizer.triggerOnPartialResults(heard)
        "results" -> recognizer.triggerOnResults(heard)
        "error" -> recognizer.triggerOnError(code)
        "end" -> recognizer.triggerOnEndOfSpeech()
        else -> error("unknown speech event $event")
    }
    settle()
    return JSONObject().put("language", recognizer.lastRecognizerIntent?.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        .put("destroyed", recognizer.isDestroyed)
}

/**
 * The text-to-speech engine: [languages] (BCP 47 tags) become available with a voice each; [init]
 * (a TextToSpeech status) is reported to the latest engine's init listener. Answers what the engine
 * has spoken, in which language and at which rate.
 */
fun LecyHost.tts(init: Int? = null, languages: List<String> = emptyList()): JSONObject {
    for (tag in languages) {
        val locale = Locale.forLanguageTag(tag)
        ShadowTextToSpeech.addLanguageAvailability(locale)
        ShadowTextToSpeech.addVoice(Voice(tag, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
    }
    val engine = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return JSONObject().put("engine", false)
    if (init != null) shadowOf(engine).onInitListener.onInit(init)
    settle()
    val params = ReflectionHelpers.getField<Bundle>(engine, "mParams")
    return JSONObject().put("engine", true).put("spoken", JSONArray(shadowOf(engine).spokenTextList))
        .put("language", shadowOf(engine).currentLanguage?.toLanguageTag())
        .put("rate", params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100) / 100.0)
        .put("stopped", shadowOf(engine).isStopped)
}

/**
 * The microphone hears [samples] (16-bit values) next, then nothing: each read gets a whole
 * buffer once that many samples are waiting, else 0 after a short wait, so the reader stays free
 * to stop.
 */
fun LecyHost.mic(samples: List<Int>): JSONObject {
    val queue = ConcurrentLinkedQueue(samples.map { it.toShort() })
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            if (queue.size < size) {
                Thread.sleep(5)
                return 0
            }
            repeat(size) { buffer[offset + it] = queue.poll() }
            return size
        }
    })
    return JSONObject().put("queued", queue.size)
}

private val deviceTypes = mapOf("earpiece" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "speaker" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

/** The audio manager: [devices] (earpiece, speaker) become available for calls; answers the routing. */
fun LecyHost.audio(devices: List<String> = emptyList()): JSONObject {
    val manager = app.getSystemService(AudioManager::class.java)
    for (name in devices) {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(deviceTypes.getValue(name)).build()
        shadowOf(manager).addAvailableCommunicationDevice(device, false)
    }
    val device = manager.communicationDevice?.type
    return JSONObject().put("mode", manager.mode).put("speakerphone", manager.isSpeakerphoneOn)
        .put("communicationDevice", deviceTypes.entries.firstOrNull { it.value == device }?.key ?: device)
}
