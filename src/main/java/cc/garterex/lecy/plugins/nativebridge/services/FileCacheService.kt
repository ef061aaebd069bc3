package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps downloaded files in the app's cache directory (cache/lecycache) and serves them to the
 * WebView as `lecycache://<key>` URLs, where the key is the SHA-256 hex of the source url. Each
 * file has a "<key>.mime" file beside it holding the MIME type of the download. Routes take the
 * source url as params "url" (clear takes none).
 */
class FileCacheService private constructor(context: Context) {

    private val dir = File(context.cacheDir, "lecycache")
    private val client = OkHttpClient()

    fun check(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val url = params.optString("url", "")
        if (url.isBlank()) return cb(BridgeResponse.error(id, "INVALID_PARAMS", "url is required"))
        val key = keyFor(url)
        val cached = File(dir, key).isFile
        // "url" is present only when the file is cached.
        cb(BridgeResponse.success(id, JSONObject().put("cached", cached).put("url", if (cached) "$SCHEME$key" else null)))
    }

    /**
     * Downloads on a worker thread and answers from it. The body goes to a ".part" file that is
     * renamed when complete, so a half-written file is never served.
     */
    fun fetch(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val url = params.optString("url", "")
        if (url.isBlank()) return cb(BridgeResponse.error(id, "INVALID_PARAMS", "url is required"))
        val key = keyFor(url)
        Thread {
            val reply = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    dir.mkdirs()
                    val part = File(dir, "$key.part")
                    part.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                    // Parameters such as charset are dropped: WebResourceResponse wants the bare type.
                    val type = response.body!!.contentType()?.let { "${it.type}/${it.subtype}" } ?: DEFAULT_MIME
                    File(dir, "$key$MIME_SUFFIX").writeText(type)
                    if (!part.renameTo(File(dir, key))) throw IllegalStateException("Cannot store $url")
                }
                BridgeResponse.success(id, JSONObject().put("cached", true).put("url", "$SCHEME$key"))
            } catch (e: Exception) {
                BridgeResponse.error(id, "FETCH_FAILED", e.message ?: "Download failed")
            }
            cb(reply)
        }.start()
    }

    fun remove(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val url = params.optString("url", "")
        if (url.isBlank()) return cb(BridgeResponse.error(id, "INVALID_PARAMS", "url is required"))
        val key = keyFor(url)
        File(dir, "$key$MIME_SUFFIX").delete()
        cb(BridgeResponse.success(id, JSONObject().put("removed", File(dir, key).delete())))
    }

    fun clear(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        dir.deleteRecursively()
        cb(BridgeResponse.success(id, JSONObject().put("cleared", true)))
    }

    private fun keyFor(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private const val SCHEME = "lecycache://"
        private const val MIME_SUFFIX = ".mime"
        private const val DEFAULT_MIME = "application/octet-stream"

        @Volatile private var instance: FileCacheService? = null

        /** Returns the one service of the process, made on first call. */
        @Synchronized
        fun init(context: Context): FileCacheService =
            instance ?: FileCacheService(context.applicationContext).also { instance = it }

        /**
         * The cached file for a lecycache URL's host (its key) with its stored MIME type, or null
         * when it is not cached or [init] has not run yet.
         */
        fun cachedResponse(key: String): WebResourceResponse? {
            val dir = instance?.dir ?: return null
            val file = File(dir, key)
            if (!file.isFile) return null
            val mime = File(dir, "$key$MIME_SUFFIX").takeIf { it.isFile }?.readText() ?: DEFAULT_MIME
            return WebResourceResponse(mime, null, FileInputStream(file))
        }
    }
}
