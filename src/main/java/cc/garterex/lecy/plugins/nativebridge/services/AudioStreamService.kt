/*
 * Captures mono 16-bit PCM from the microphone on a background thread and pushes it through an
 * event callback as Base64 chunks. start checks the configuration, builds an AudioRecord sized to
 * hold at least one chunk, begins recording and spawns a reader loop that runs while the volatile
 * isRecording flag is set. stop clears that flag, waits briefly for the thread, then stops and
 * releases the recorder. Each instance holds one session, so a second start first stops the
 * running one.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * 音频流录制服务，采集麦克风 PCM 数据并以 Base64 块事件推送。
 */
class AudioStreamService {

    companion object {
        private const val TAG = "AudioStreamService"
        private const val DEFAULT_SAMPLE_RATE = 24000
        /**
         * At the defaults one chunk is 24000 * 100 / 1000 = 2400 samples, or 4800 bytes.
         */
        private const val DEFAULT_CHUNK_DURATION_MS = 100
    }

    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    /**
     * Volatile so that the reader thread sees stop's write without locking.
     */
    @Volatile
    private var isRecording = false
    private var emitEvent: ((String, JSONObject) -> Unit)? = null

    /**
     * 开始录制音频流。
     */
    fun start(
        id: String,
        params: JSONObject,
        cb: (JSONObject) -> Unit,
        emitEvent: (String, JSONObject) -> Unit
    ) {
        if (isRecording) {
            // The no-op callback keeps the caller from receiving a second response for this start.
            stop(id, params) { }
        }

        val sampleRate = params.optInt("sampleRate", DEFAULT_SAMPLE_RATE)
        val chunkDurationMs = params.optInt("chunkDurationMs", DEFAULT_CHUNK_DURATION_MS)
        this.emitEvent = emitEvent

        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val bytesPerSample = 2
        // Integer division truncates. For example, 44100 Hz with 20 ms gives 882 samples per
        // chunk.
        val chunkSamples = sampleRate * chunkDurationMs / 1000
        val chunkBytes = chunkSamples * bytesPerSample

        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // getMinBufferSize reports unsupported rates or formats as negative error codes.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            cb(
                BridgeResponse.error(
                    id,
                    "AUDIO_STREAM_ERROR",
                    "Invalid audio configuration"
                )
            )
            return
        }

        // For example, a minimum of 3840 bytes against a 4800-byte chunk gives a 4800-byte buffer.
        val bufferSize = maxOf(minBufferSize, chunkBytes)

        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create AudioRecord", e)
            cb(
                BridgeResponse.error(
                    id,
                    "AUDIO_STREAM_ERROR",
                    e.message ?: "Failed to create recorder"
                )
            )
            return
        }

        // The constructor can return a recorder that did not initialize, so it is released and
        // reported instead of started.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            cb(
                BridgeResponse.error(
                    id,
                    "AUDIO_STREAM_ERROR",
                    "AudioRecord failed to initialize"
                )
            )
            return
        }

        // The recorder is stored before the flag and thread start so that stop can always reach
        // it.
        audioRecord = record
        isRecording = true

        record.startRecording()

        recordThread = Thread {
            val shortBuffer = ShortArray(chunkSamples)
            while (isRecording) {
                // Blocks until up to one chunk of samples arrives. Zero or negative error results
                // are skipped and the loop continues.
                val read = record.read(shortBuffer, 0, shortBuffer.size)
                if (read > 0) {
                    val byteBuffer = ByteBuffer.allocate(read * bytesPerSample)
                    // A fresh little-endian buffer is built for each chunk because its array is
                    // handed off in the encoded event.
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until read) {
                        byteBuffer.putShort(shortBuffer[i])
                    }
                    val base64Audio = Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP)
                    // The timestamp marks when the read finished, not when capture began.
                    val timestamp = System.currentTimeMillis()
                    emitEvent(
                        "audioStreamChunk",
                        JSONObject().apply {
                            put("audio", base64Audio)
                            put("timestamp", timestamp)
                        }
                    )
                }
            }
        }.apply { start() }

        val result = JSONObject().apply {
            put("started", true)
            // Reports the requested rate, which is the rate the recorder was built with.
            put("sampleRate", sampleRate)
        }
        cb(BridgeResponse.success(id, result))
    }

    /**
     * 停止录制音频流。
     */
    fun stop(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        // The loop exits once its current blocking read returns.
        isRecording = false

        // Waits at most one second, then continues whether or not the thread has ended.
        recordThread?.join(1000)
        recordThread = null

        audioRecord?.let { record ->
            try {
                /**
                 * Stops only an active recorder but always releases it. Errors are logged, and the
                 * response below is still a success.
                 */
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
                record.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping AudioRecord", e)
            }
        }
        audioRecord = null
        emitEvent = null

        val result = JSONObject().apply {
            put("stopped", true)
        }
        cb(BridgeResponse.success(id, result))
    }
}
