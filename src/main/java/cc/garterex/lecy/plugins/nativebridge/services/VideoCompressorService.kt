/*
 * Re-encodes a video file to H.264 in an MP4 no more than 1280 pixels wide or high, with a bitrate
 * aimed at about 80 MB in all, and copies the first audio track's samples without re-encoding.
 * compress reads the track formats and picks the size and bitrate. transcodeVideo builds a decoder
 * that renders onto the encoder's input surface. pumpCodecs then drives both codecs in one polling
 * loop that feeds the muxer. The muxer's tracks are added and it is started only when the encoder
 * reports its output format, and audio is copied after the video ends. Stalls, the time limit and
 * codec errors are thrown as exceptions, which compress turns into false and a deleted output
 * file.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

class VideoCompressorService {

    companion object {
        private const val TAG = "VideoCompressor"
        /**
         * Each dequeue waits at most 10 ms, so one loop pass can block for about 30 ms across its
         * three dequeues.
         */
        private const val TIMEOUT_US = 10_000L
        /**
         * If no buffer is queued or released and no format change is seen for 15 s, pumpCodecs
         * throws.
         */
        private const val STALL_TIMEOUT_MS = 15_000L
        /**
         * Limit of 5 minutes on the whole video loop, measured from its start.
         */
        private const val MAX_TRANSCODE_MS = 300_000L
        private const val MAX_DIM = 1280

        const val MAX_UPLOAD_SIZE = 90L * 1024 * 1024 // 90MB
    }

    /** Compress with stall detection + timeout. Returns true on success. */
    fun compress(inputFile: File, outputFile: File): Boolean {
        val ext = MediaExtractor()
        try {
            ext.setDataSource(inputFile.absolutePath)
            // Uses the first track whose MIME starts with "video/"; with none it returns false
            // before any output file is created.
            val (vi, vf) = findTrack(ext, "video/") ?: run {
                Log.e(TAG, "No video track found")
                return false
            }
            // -1 means no audio, and pumpCodecs then adds only the video track.
            val ai = findTrack(ext, "audio/")?.first ?: -1

            val w = vf.getInteger(MediaFormat.KEY_WIDTH)
            val h = vf.getInteger(MediaFormat.KEY_HEIGHT)
            // A format without rotation throws here and counts as 0; rotation only becomes a muxer
            // hint, so w and h stay as stored.
            val rot = try { vf.getInteger(MediaFormat.KEY_ROTATION) } catch (_: Exception) { 0 }
            val mime = vf.getString(MediaFormat.KEY_MIME) ?: "video/avc"

            val (ow, oh) = scaleDown(w, h)
            val br = targetBitrate(inputFile)

            Log.d(TAG, "Compress: ${w}x${h}→${ow}x${oh} br=$br rot=$rot mime=$mime size=${inputFile.length()}")

            // Only the video track is selected here, so readSampleData in pumpCodecs yields only
            // video samples; audio is read through its own extractor.
            ext.selectTrack(vi)
            return transcodeVideo(ext, vf, ow, oh, br, rot, outputFile, inputFile, ai).also {
                Log.d(TAG, "Result: ${inputFile.length()}→${outputFile.length()} bytes ok=$it")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Compress failed: ${e.message}", e)
            // Removes a partly written file after any exception, including stalls and timeouts
            // thrown from pumpCodecs.
            outputFile.delete()
            return false
        } finally {
            runCatching { ext.release() }
        }
    }

    private fun transcodeVideo(
        ext: MediaExtractor, inputFormat: MediaFormat,
        w: Int, h: Int, bitrate: Int, rotation: Int,
        outputFile: File, inputFile: File, audIdx: Int,
    ): Boolean {
        // Output is always H.264 whatever the input codec; the surface colour format means frames
        // arrive through the input surface rather than through byte buffers.
        val outFmt = MediaFormat.createVideoFormat("video/avc", w, h).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        }

        val enc = MediaCodec.createEncoderByType("video/avc")
        Log.d(TAG, "Encoder: ${enc.name}")
        enc.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface must be created after configure and before start.
        val surface = enc.createInputSurface()
        enc.start()

        // The encoder and its surface are released in the finally below, also when no decoder
        // can be made or started.
        var dec: MediaCodec? = null
        try {
            val inMime = inputFormat.getString(MediaFormat.KEY_MIME)!!
            dec = MediaCodec.createDecoderByType(inMime)
            Log.d(TAG, "Decoder: ${dec.name}, inputMime=$inMime")
            // Passing the surface makes the decoder render frames onto the encoder's input, where
            // they are scaled to w by h.
            dec.configure(inputFormat, surface, null, 0)
            dec.start()

            val muxer = MediaMuxer(outputFile.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // The orientation hint must be set before the muxer starts, which happens later in
            // pumpCodecs.
            if (rotation != 0) muxer.setOrientationHint(rotation)

            try {
                pumpCodecs(dec, enc, ext, muxer, inputFile, audIdx)
            } finally {
                // This runs before the codecs are stopped in the outer finally, so the muxer is
                // closed while the encoder still exists. A failed stop (a muxer never started, or
                // with no samples) fails the compression; release runs either way.
                try { muxer.stop() } finally { muxer.release() }
            }
        } finally {
            // Stops and releases the decoder before the encoder, and the surface last; each step
            // is wrapped so an exception does not escape this finally.
            runCatching { dec?.stop() }
            runCatching { dec?.release() }
            runCatching { enc.stop(); enc.release() }
            runCatching { surface.release() }
        }
        // Reaching here means pumpCodecs and the muxer's stop returned normally; stalls and
        // timeouts throw instead.
        return true
    }

    private fun pumpCodecs(
        dec: MediaCodec, enc: MediaCodec,
        ext: MediaExtractor, mux: MediaMuxer,
        inputFile: File, audIdx: Int,
    ) {
        // Shared by decoder and encoder dequeues; each result is read right after its own dequeue,
        // before the next call overwrites it.
        val info = MediaCodec.BufferInfo()
        // Muxer track indices; they stay -1 until the encoder's format change.
        var vt = -1; var at = -1
        var encOut = false; var muxStarted = false
        // decIn is set once end of stream is queued into the decoder, decOut once the decoder
        // emits it; the loop ends only on the encoder's end of stream.
        var decIn = false; var decOut = false
        var lastProgress = System.currentTimeMillis()
        var frameCount = 0
        val t0 = System.currentTimeMillis()

        while (!encOut) {
            val now = System.currentTimeMillis()

            // Stall detection
            if (now - lastProgress > STALL_TIMEOUT_MS) {
                Log.e(TAG, "Stall detected: no progress for ${STALL_TIMEOUT_MS}ms (frames=$frameCount)")
                throw IllegalStateException("Codec stalled after $frameCount frames")
            }
            // Total timeout
            if (now - t0 > MAX_TRANSCODE_MS) {
                Log.e(TAG, "Transcode timeout after ${MAX_TRANSCODE_MS / 1000}s (frames=$frameCount)")
                throw IllegalStateException("Transcode exceeded ${MAX_TRANSCODE_MS / 1000}s limit")
            }

            // Feed decoder input
            if (!decIn) {
                val ix = dec.dequeueInputBuffer(TIMEOUT_US)
                if (ix >= 0) {
                    val buf = dec.getInputBuffer(ix)!!
                    val n = ext.readSampleData(buf, 0)
                    // A negative size means the extractor is exhausted, so an empty buffer flagged
                    // end of stream is queued.
                    if (n < 0) {
                        dec.queueInputBuffer(ix, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        decIn = true
                    } else {
                        dec.queueInputBuffer(ix, 0, n, ext.sampleTime, 0)
                        ext.advance()
                    }
                    lastProgress = System.currentTimeMillis()
                }
            }

            // Decoder output → encoder surface
            if (!decOut) {
                val ox = dec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (ox >= 0) {
                    val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // Rendering sends the frame to the encoder's surface; the end-of-stream buffer
                    // and empty buffers are released without rendering.
                    dec.releaseOutputBuffer(ox, !eos && info.size > 0)
                    if (eos) {
                        // With surface input, end of stream reaches the encoder through this call,
                        // not through a queued buffer flag.
                        enc.signalEndOfInputStream()
                        decOut = true
                    }
                    lastProgress = System.currentTimeMillis()
                }
            }

            // Encoder output → muxer
            val eox = enc.dequeueOutputBuffer(info, TIMEOUT_US)
            // All muxer tracks must be added before start, so the audio format is read and added
            // here as well.
            if (eox == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                vt = mux.addTrack(enc.outputFormat)
                if (audIdx >= 0) at = mux.addTrack(getAudioFormat(inputFile, audIdx))
                mux.start()
                muxStarted = true
                lastProgress = System.currentTimeMillis()
            } else if (eox >= 0) {
                // Codec config buffers are not written because that data is already in the output
                // format given to addTrack.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // skip
                } else if (info.size > 0 && muxStarted) {
                    val buf = enc.getOutputBuffer(eox)!!
                    buf.position(info.offset)
                    buf.limit(info.offset + info.size)
                    mux.writeSampleData(vt, buf, info)
                }
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) encOut = true
                enc.releaseOutputBuffer(eox, false)
                // Counts every released encoder buffer, including config and end-of-stream
                // buffers, not only written frames.
                frameCount++
                lastProgress = System.currentTimeMillis()
                if (frameCount % 100 == 0) Log.d(TAG, "Progress: $frameCount frames encoded")
            }
        }
        Log.d(TAG, "Video done: $frameCount frames in ${(System.currentTimeMillis() - t0) / 1000}s")

        // Audio is copied in one pass after all video; it is skipped when the muxer never started
        // or no audio track was added.
        if (audIdx >= 0 && at >= 0 && muxStarted) copyAudio(inputFile, audIdx, mux, at)
    }

    /**
     * Reads the audio track's format with a separate extractor so the video extractor's selection
     * stays unchanged.
     */
    private fun getAudioFormat(inputFile: File, trackIdx: Int): MediaFormat {
        val ext = MediaExtractor()
        ext.setDataSource(inputFile.absolutePath)
        val fmt = ext.getTrackFormat(trackIdx)
        ext.release()
        return fmt
    }

    private fun copyAudio(inputFile: File, trackIdx: Int, mux: MediaMuxer, muxTrack: Int) {
        val ext = MediaExtractor()
        try {
            ext.setDataSource(inputFile.absolutePath)
            ext.selectTrack(trackIdx)
            val buf = ByteBuffer.allocate(512 * 1024)
            val bi = MediaCodec.BufferInfo()
            while (true) {
                val n = ext.readSampleData(buf, 0)
                if (n < 0) break
                // Each sample fills the buffer from offset 0, so offset 0 and size n, plus the
                // extractor's time and flags, describe it to the muxer.
                bi.set(0, n, ext.sampleTime, ext.sampleFlags)
                mux.writeSampleData(muxTrack, buf, bi)
                ext.advance()
            }
        } finally { ext.release() }
    }

    /**
     * Returns the index and format of the first track whose MIME starts with prefix; tracks
     * without a MIME are skipped, and null means none matched.
     */
    private fun findTrack(ext: MediaExtractor, prefix: String): Pair<Int, MediaFormat>? {
        for (i in 0 until ext.trackCount) {
            val f = ext.getTrackFormat(i)
            val m = f.getString(MediaFormat.KEY_MIME) ?: continue
            if (m.startsWith(prefix)) return i to f
        }
        return null
    }

    /**
     * Keeps the aspect ratio: 1920x1080 gives scale min(0.667, 1.185), so 1280x720; a 1279x720
     * input needs no scaling and becomes 1280x720.
     */
    private fun scaleDown(w: Int, h: Int): Pair<Int, Int> {
        if (w <= MAX_DIM && h <= MAX_DIM) return even(w) to even(h)
        val scale = minOf(MAX_DIM.toFloat() / w, MAX_DIM.toFloat() / h)
        return even((w * scale).toInt()) to even((h * scale).toInt())
    }

    /**
     * For 60 s: audio 128000*60/8 = 960000 bytes, target 83886080-960000 bytes, 11056810 bps,
     * clamped to 4000000. For 600 s it gives 990481 bps. Missing duration counts as 60 s, and
     * durations under 1 s count as 1 s.
     */
    private fun targetBitrate(file: File): Int {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.absolutePath)
            val durMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 60_000L
            val dur = maxOf(durMs / 1000.0, 1.0)
            val audioBytes = (128_000.0 * dur / 8).toLong()
            val targetBytes = 80L * 1024 * 1024 - audioBytes // 80MB
            val videoBps = (targetBytes * 8 / dur).toLong()
            videoBps.coerceIn(500_000L, 4_000_000L).toInt()
        } finally { r.release() }
    }

    /**
     * Rounds odd sizes up by one, for example 721 to 722, because H.264 with 4:2:0 chroma needs
     * even dimensions.
     */
    private fun even(v: Int) = if (v % 2 == 0) v else v + 1
}
