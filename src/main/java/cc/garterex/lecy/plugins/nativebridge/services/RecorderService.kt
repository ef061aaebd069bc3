/*
 * Records microphone audio as AAC in MPEG-4 files under the cache's recordings folder, each keyed
 * by a random id. start configures and starts a recorder and keeps it in a concurrent map. stop
 * and cancel remove it by that id, so each recording ends at most once. stop releases the
 * recorder, registers the file and reports its length. cancel releases the recorder and deletes
 * the file.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RecorderService(private val context: Context) {

    /**
     * Holds what stop and cancel need: the recorder to stop and release, the file to report or
     * delete, and the start time for the duration.
     */
    private data class ActiveRecording(
        val recorder: MediaRecorder,
        val filePath: String,
        val startTime: Long,
    )

    /**
     * Keyed by the id returned from start; remove is atomic, so only one concurrent stop or cancel
     * gets a given entry.
     */
    private val recordings = ConcurrentHashMap<String, ActiveRecording>()

    fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val recordId = UUID.randomUUID().toString()

        val outputDir = File(context.cacheDir, "recordings")
        outputDir.mkdirs()
        val outputFile = File(outputDir, "$recordId.m4a")

        /**
         * Defaults apply when the keys are absent, so empty params give 128000 bps at 44100 Hz.
         */
        val bitrate = params.optInt("bitrate", 128_000)
        val sampleRate = params.optInt("sampleRate", 44_100)

        val recorder = createMediaRecorder()
        try {
            // MediaRecorder needs this order: source, format, encoder settings, output file, then
            // prepare and start; other orders throw IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(bitrate)
            recorder.setAudioSamplingRate(sampleRate)
            recorder.setOutputFile(outputFile.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            // When setup fails, the recorder is released and never stored in the map. A partial
            // file may be left in the cache directory.
            recorder.release()
            completion(BridgeResponse.error(id, "RECORDER_ERROR", e.message ?: "Failed to start recording"))
            return
        }

        val recording = ActiveRecording(
            recorder = recorder,
            filePath = outputFile.absolutePath,
            startTime = System.currentTimeMillis(),
        )
        /**
         * Stored only after start succeeds, so stop and cancel never see an unstarted recorder.
         */
        recordings[recordId] = recording

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("recordId", recordId)
        }))
    }

    fun stop(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val recordId = params.optString("recordId", "")
        if (recordId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "recordId is required"))
            return
        }

        val recording = recordings.remove(recordId)
        if (recording == null) {
            completion(BridgeResponse.error(id, "NOT_FOUND", "No active recording with id: $recordId"))
            return
        }

        // Taken before stopping; a start time of 1000 and a current time of 4500 give 3500 ms.
        val durationMs = System.currentTimeMillis() - recording.startTime

        try {
            recording.recorder.stop()
        } catch (e: Exception) {
            // If stop() throws, the entry is already gone from the map. The recording cannot be
            // retried.
            completion(BridgeResponse.error(id, "RECORDER_ERROR", e.message ?: "Failed to stop recording"))
            return
        } finally {
            // Runs whether stop succeeds or throws, so the recorder is always released.
            recording.recorder.release()
        }

        val webPath = "https://localhost/_capacitor_file_${recording.filePath}"
        val fileId = FileHandleRegistry.register(recording.filePath, webPath)

        val result = JSONObject().apply {
            put("fileId", fileId)
            put("filePath", recording.filePath)
            put("durationMs", durationMs)
        }
        completion(BridgeResponse.success(id, result))
    }

    fun cancel(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val recordId = params.optString("recordId", "")
        if (recordId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "recordId is required"))
            return
        }

        // Unlike stop, an unknown or already ended id is not an error; the call still succeeds
        // with ok true.
        val recording = recordings.remove(recordId)
        if (recording != null) {
            try {
                recording.recorder.stop()
            } catch (_: Exception) { /* best-effort */ } finally {
                recording.recorder.release()
            }

            try {
                File(recording.filePath).delete()
            } catch (_: Exception) { /* best-effort */ }
        }

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("ok", true)
        }))
    }

    @Suppress("DEPRECATION")
    private fun createMediaRecorder(): MediaRecorder {
        // API 31 added the Context constructor and deprecated the no-argument one, hence the
        // suppression.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
    }
}
