/*
 * Turns a request's iceServers array into WebRTC ICE server entries, keeping username and
 * credential only when non-blank, and falls back to one public STUN server when nothing usable was
 * given.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject
import org.webrtc.PeerConnection

internal fun buildIceServers(params: JSONObject): List<PeerConnection.IceServer> {
    val iceServers = ArrayList<PeerConnection.IceServer>()
    val iceServersJson = params.optJSONArray("iceServers")

    if (iceServersJson != null) {
        for (i in 0 until iceServersJson.length()) {
            // A non-object element throws JSONException out of this function, since nothing here
            // catches it.
            val serverJson = iceServersJson.getJSONObject(i)
            // An entry without a urls array is skipped rather than rejected.
            val urlsJson = serverJson.optJSONArray("urls") ?: continue

            val urls = (0 until urlsJson.length()).map { urlsJson.getString(it) }
            val builder = PeerConnection.IceServer.builder(urls)

            val username = serverJson.optString("username").takeIf { it.isNotBlank() }
            if (username != null) builder.setUsername(username)

            val credential = serverJson.optString("credential").takeIf { it.isNotBlank() }
            if (credential != null) builder.setPassword(credential)

            iceServers.add(builder.createIceServer())
        }
    }

    // Covers a missing array, an empty one, or one whose entries all lacked urls.
    if (iceServers.isEmpty()) {
        iceServers.add(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                .createIceServer()
        )
    }

    return iceServers
}
