package cc.garterex.lecy.plugins.nativebridge.services

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Finds the update manifest's URL in the TXT record of the discovery domain, asking each
 * DNS-over-HTTPS provider (JSON API: `?name=&type=TXT`) in turn. The decoy names are asked of the
 * same provider in the background. Null when no provider answers with an http(s) URL, so the
 * caller falls back to its configured URL.
 */
object ManifestDiscoveryService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    fun resolve(domain: String, providers: List<String>, decoys: List<String>): String? {
        for (provider in providers) {
            decoys.forEach { decoy -> Thread { lookupTxt(provider, decoy) }.start() }
            val url = lookupTxt(provider, domain).firstOrNull { it.startsWith("https://") || it.startsWith("http://") }
            if (url != null) return url
        }
        return null
    }

    /** The TXT strings of [name]; a record split into several quoted strings is joined. */
    private fun lookupTxt(provider: String, name: String): List<String> = try {
        val url = provider.toHttpUrl().newBuilder()
            .addQueryParameter("name", name)
            .addQueryParameter("type", "TXT")
            .build()
        val request = Request.Builder().url(url).header("Accept", "application/dns-json").build()
        client.newCall(request).execute().use { response ->
            val answers = if (response.isSuccessful) JSONObject(response.body!!.string()).optJSONArray("Answer") else null
            (0 until (answers?.length() ?: 0)).map {
                answers!!.getJSONObject(it).optString("data").replace(Regex("\"\\s*\""), "").trim('"')
            }
        }
    } catch (e: Exception) {
        emptyList()
    }
}
