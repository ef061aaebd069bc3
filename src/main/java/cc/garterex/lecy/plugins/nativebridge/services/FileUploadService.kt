/*
 * Uploads a file that was registered earlier by fileId to an HTTP URL on a background thread,
 * reporting the outcome through both a completion callback and emitted events. upload validates
 * the parameters, resolves the fileId to a local path through FileHandleRegistry and gathers
 * metadata. performUpload then builds a multipart body for POST or a raw body for PUT through
 * UploadStreamer, with a ProgressTracker, and executes the call synchronously on the shared OkHttp
 * client. Each upload holds UploadForegroundService between acquire and release, and the release
 * in finally runs on success and on failure. A status outside 2xx is turned into an exception and
 * reported as a failure.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.net.Uri
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONObject

class FileUploadService(private val activity: Activity) {

    /**
     * A cached pool gives each concurrent upload its own thread and reuses idle threads, and this
     * class sets no cap on how many run at once.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * The client is built on the first upload and shared by all uploads. Connection failures fail
     * the upload instead of being retried by the client.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    fun upload(
        id: String,
        params: JSONObject,
        completion: (JSONObject) -> Unit,
        emitEvent: (String, JSONObject) -> Unit
    ) {
        executor.execute {
            UploadForegroundService.acquire(activity.applicationContext)

            try {
                val fileId = params.optString("fileId", "").trim()
                val uploadUrl = params.optString("url", "").trim()
                // The method is uppercased so that "put" is accepted. Anything other than POST or
                // PUT is rejected below.
                val method = params.optString("method", "POST").uppercase(Locale.US)
                val headers = params.optJSONObject("headers") ?: JSONObject()
                val fieldName = params.optString("fieldName", "file")
                // A blank fileName or mimeType is treated as absent, so resolveFileMetadata falls
                // back to the file name and to the resolver type.
                val fileName = params.optString("fileName", "").takeIf { it.isNotBlank() }
                val mimeType = params.optString("mimeType", "").takeIf { it.isNotBlank() }

                // Validation failures are thrown so that they take the same path as upload errors:
                // an error completion plus a failed event.
                if (fileId.isBlank()) throw IllegalArgumentException("fileId is required")
                if (uploadUrl.isBlank()) throw IllegalArgumentException("url is required")
                if (method != "POST" && method != "PUT") throw IllegalArgumentException("Unsupported method: $method")

                // Resolve fileId to a local path via registry
                val localPath = FileHandleRegistry.resolve(fileId)
                    ?: throw IllegalStateException("Unknown fileId: $fileId")
                val file = File(localPath)
                val uri = Uri.fromFile(file)

                val metadata = resolveFileMetadata(file, uri, fileName, mimeType)
                val result = performUpload(id, uri, uploadUrl, method, headers, fieldName, metadata, emitEvent)

                // The completion runs first and the completion event second, both on the executor
                // thread rather than the main thread.
                completion(BridgeResponse.success(id, result))
                emitEvent(EVENT_UPLOAD_COMPLETE, JSONObject().apply {
                    put("uploadId", id)
                    put("statusCode", result.getInt("statusCode"))
                    put("responseBody", result.getString("responseBody"))
                })
            } catch (e: Exception) {
                // This catches every failure, including non-2xx responses, whose message looks
                // like "HTTP 500: <body>".
                val message = e.message ?: "Upload failed"
                completion(BridgeResponse.error(id, CODE_UPLOAD_FAILED, message))
                emitEvent(EVENT_UPLOAD_FAILED, JSONObject().apply {
                    put("uploadId", id)
                    put("code", CODE_UPLOAD_FAILED)
                    put("message", message)
                })
            } finally {
                UploadForegroundService.release(activity.applicationContext)
            }
        }
    }

    private fun performUpload(
        id: String,
        uri: Uri,
        urlString: String,
        method: String,
        headers: JSONObject,
        fieldName: String,
        metadata: FileMetadata,
        emitEvent: (String, JSONObject) -> Unit
    ): JSONObject {
        // A null file size becomes -1, which the tracker receives as its total.
        val progressTracker = ProgressTracker(totalBytes = metadata.fileSize ?: -1L)
        val contentResolver = activity.contentResolver

        // The method was validated in upload, so the else branch only ever handles PUT.
        val body = when (method) {
            "POST" -> UploadStreamer.buildMultipartBody(
                uri = uri,
                fieldName = fieldName,
                fileName = metadata.fileName,
                mimeType = metadata.mimeType,
                fileSize = metadata.fileSize,
                contentResolver = contentResolver,
                tracker = progressTracker,
                emitId = id,
                emitEvent = emitEvent,
            )

            else -> UploadStreamer.buildRawBody(
                uri = uri,
                mimeType = metadata.mimeType,
                fileSize = metadata.fileSize,
                contentResolver = contentResolver,
                tracker = progressTracker,
                emitId = id,
                emitEvent = emitEvent,
            )
        }

        val request = Request.Builder().url(urlString).apply {
            applyHeaders(this, headers)
            method(method, body)
        }.build()

        // This call blocks the executor thread until the response arrives, bounded by the 30 s
        // connect, 120 s write and 60 s read timeouts.
        val response = client.newCall(request).execute()
        // Final progress is emitted before the status check, so it fires even when the server
        // returns an error status.
        UploadStreamer.emitFinalProgress(id, progressTracker, emitEvent)

        val statusCode = response.code
        // The body is read before the status check so that the error message can include it.
        val responseBody = UploadStreamer.readResponseBody(response.body)
        if (statusCode !in 200..299) throw IllegalStateException("HTTP $statusCode: $responseBody")

        return JSONObject().apply {
            put("uploadId", id)
            put("statusCode", statusCode)
            put("responseBody", responseBody)
        }
    }

    /**
     * Each header whose key and string value are both non-blank is added, and the others are
     * silently skipped.
     */
    private fun applyHeaders(builder: Request.Builder, headers: JSONObject) {
        val keys = headers.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = headers.optString(key, "")
            if (key.isNotBlank() && value.isNotBlank()) builder.addHeader(key, value)
        }
    }

    private fun resolveFileMetadata(
        file: File,
        uri: Uri,
        fileNameOverride: String?,
        mimeTypeOverride: String?
    ): FileMetadata {
        // A zero-length file, or a path with no file, has a length of 0 and is treated as having
        // an unknown size.
        val fileSize: Long? = file.length().let { if (it > 0L) it else null }
        val fileName = fileNameOverride ?: file.name
        // The type comes first from the caller's override, then from the resolver's type for the
        // file URI, and finally from application/octet-stream.
        val mimeType = mimeTypeOverride
            ?: activity.contentResolver.getType(uri)
            ?: "application/octet-stream"

        return FileMetadata(fileName = fileName, fileSize = fileSize, mimeType = mimeType)
    }

    private data class FileMetadata(
        val fileName: String,
        val fileSize: Long?,
        val mimeType: String
    )

    companion object {
        private const val EVENT_UPLOAD_COMPLETE = "file.uploadComplete"
        private const val EVENT_UPLOAD_FAILED = "file.uploadFailed"
        private const val CODE_UPLOAD_FAILED = "UPLOAD_FAILED"
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 60_000
        private const val WRITE_TIMEOUT_MS = 120_000
    }
}
