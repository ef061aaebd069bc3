/*
 * Builds OkHttp request bodies that stream a content URI's bytes from the ContentResolver in 8 KB
 * chunks, either raw or as one multipart form field. As each chunk is written to the sink, it is
 * recorded on the shared ProgressTracker, and when the tracker allows, a "file.uploadProgress"
 * JSON event goes out through the caller's emitEvent callback. After the request,
 * emitFinalProgress closes out the reported progress, and readResponseBody returns the reply as
 * text.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.ContentResolver
import android.net.Uri
import java.io.BufferedInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.BufferedSink
import org.json.JSONObject

object UploadStreamer {

    private const val BUFFER_SIZE = 8192

    fun buildMultipartBody(
        uri: Uri,
        fieldName: String,
        fileName: String,
        mimeType: String,
        fileSize: Long?,
        contentResolver: ContentResolver,
        tracker: ProgressTracker,
        emitId: String,
        emitEvent: (String, JSONObject) -> Unit,
    ): RequestBody {
        // The multipart wrapper adds its boundaries and headers itself, so the tracker counts only
        // the file bytes.
        val streamingBody = streamingRequestBody(uri, mimeType.toMediaType(), fileSize, contentResolver, tracker, emitId, emitEvent)

        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(fieldName, fileName, streamingBody)
            .build()
    }

    fun buildRawBody(
        uri: Uri,
        mimeType: String,
        fileSize: Long?,
        contentResolver: ContentResolver,
        tracker: ProgressTracker,
        emitId: String,
        emitEvent: (String, JSONObject) -> Unit,
    ): RequestBody = streamingRequestBody(uri, mimeType.toMediaType(), fileSize, contentResolver, tracker, emitId, emitEvent)

    fun readResponseBody(body: ResponseBody?): String {
        // A null body yields an empty string rather than null.
        return body?.string() ?: ""
    }

    // Emits a closing progress event so listeners see completion even if throttling skipped the last one.
    fun emitFinalProgress(
        id: String,
        tracker: ProgressTracker,
        emitEvent: (String, JSONObject) -> Unit,
    ) {
        // With a known total of 1000 and 900 sent, this reports 1000 of 1000, so progress is 1.0;
        // with an unknown total it reports bytesSent as both values; nothing is emitted when sent
        // equals total or nothing was sent.
        if (tracker.totalBytes > 0 && tracker.bytesSent < tracker.totalBytes) {
            emitProgress(id, tracker.totalBytes, tracker.totalBytes, emitEvent)
        } else if (tracker.totalBytes <= 0 && tracker.bytesSent > 0) {
            emitProgress(id, tracker.bytesSent, tracker.bytesSent, emitEvent)
        }
    }

    private fun streamingRequestBody(
        uri: Uri,
        mediaType: MediaType,
        fileSize: Long?,
        contentResolver: ContentResolver,
        tracker: ProgressTracker,
        emitId: String,
        emitEvent: (String, JSONObject) -> Unit,
    ): RequestBody = object : RequestBody() {
        override fun contentType(): MediaType? = mediaType
        // Returning -1 tells OkHttp the length is unknown.
        override fun contentLength(): Long = fileSize ?: -1L

        override fun writeTo(sink: BufferedSink) {
            // A fresh stream is opened on each writeTo call; a null stream fails the write with
            // IllegalStateException.
            val inputStream = contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("File not found for URI: $uri")
            inputStream.use { stream ->
                BufferedInputStream(stream).use { input ->
                    val buf = ByteArray(BUFFER_SIZE)
                    var bytesRead: Int
                    // The loop ends when read returns -1 at end of stream.
                    while (input.read(buf).also { bytesRead = it } > 0) {
                        sink.write(buf, 0, bytesRead)
                        tracker.record(bytesRead.toLong())
                        maybeEmitProgress(emitId, tracker, emitEvent)
                    }
                }
            }
        }
    }

    private fun maybeEmitProgress(
        id: String,
        tracker: ProgressTracker,
        emitEvent: (String, JSONObject) -> Unit,
    ) {
        if (tracker.shouldEmit()) {
            emitProgress(id, tracker.bytesSent, tracker.totalBytes, emitEvent)
            // The tracker is told after emitting, so its next shouldEmit decision follows this
            // event.
            tracker.markEmitted()
        }
    }

    private fun emitProgress(
        id: String,
        bytesSent: Long,
        totalBytes: Long,
        emitEvent: (String, JSONObject) -> Unit,
    ) {
        // For example, 4096 of 8192 gives 0.5; a total of 0 or -1 gives 0.0, and a count above the
        // total is capped at 1.0.
        val progress = if (totalBytes > 0) (bytesSent.toDouble() / totalBytes).coerceIn(0.0, 1.0) else 0.0
        val payload = JSONObject().apply {
            put("uploadId", id)
            put("progress", progress)
            put("bytesSent", bytesSent)
            put("totalBytes", totalBytes)
        }
        emitEvent("file.uploadProgress", payload)
    }
}
