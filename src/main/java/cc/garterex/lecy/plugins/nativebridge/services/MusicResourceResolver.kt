/*
 * Turns a track id into a playable URL: it POSTs {"id": trackId} to a configured endpoint with a
 * bearer token and reads the "url" field of the JSON reply. setConfig must come before resolve;
 * without it, resolve fails at once on the caller's thread with NO_RESOLVER. The resolveStarted
 * event fires right away on the calling thread. Network outcomes reach completion through the main
 * looper.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.os.Handler
import android.os.Looper

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class MusicResourceResolver {

    data class Config(
        val endpoint: String,
        val token: String
    )

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var config: Config? = null

    fun setConfig(endpoint: String, token: String) {
        config = Config(endpoint = endpoint, token = token)
    }

    fun clear() {
        config = null
    }

    fun resolve(
        trackId: String,
        index: Int,
        onEvent: ((String, JSONObject) -> Unit)?,
        completion: (Result<String>) -> Unit
    ) {
        // The config is read once into a local, so a clear during the request does not affect a
        // call already built.
        val currentConfig = config
        if (currentConfig == null) {
            completion(Result.failure(IllegalStateException("NO_RESOLVER")))
            return
        }

        onEvent?.invoke(
            "musicPlayer.resolveStarted",
            JSONObject().apply {
                put("trackId", trackId)
                put("index", index)
            }
        )

        val body = JSONObject().apply {
            put("id", trackId)
        }.toString()

        val request = Request.Builder()
            .url(currentConfig.endpoint)
            .post(body.toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer ${currentConfig.token}")
            .build()

        // enqueue runs the call on OkHttp's own threads, so these callbacks arrive off the main
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                dispatch(Result.failure(e), completion)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path, including the early failures.
                response.use {
                    if (!response.isSuccessful) {
                        // A non-2xx status fails with its code, for example HTTP_404.
                        dispatch(Result.failure(IllegalStateException("HTTP_${response.code}")), completion)
                        return
                    }
                    val text = response.body?.string().orEmpty()
                    // An unparseable body and a missing url both end up as an empty string, and so
                    // become INVALID_RESPONSE.
                    val url = runCatching { JSONObject(text).optString("url", "") }.getOrNull().orEmpty()
                    if (url.isBlank()) {
                        dispatch(Result.failure(IllegalStateException("INVALID_RESPONSE")), completion)
                        return
                    }
                    dispatch(Result.success(url), completion)
                }
            }
        })
    }

    /**
     * Every network outcome, success or failure, is delivered to completion on the main thread.
     */
    private fun dispatch(result: Result<String>, completion: (Result<String>) -> Unit) {
        mainHandler.post { completion(result) }
    }
}
