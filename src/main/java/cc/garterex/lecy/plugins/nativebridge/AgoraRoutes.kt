/*
 * Builds the routing table for "agora."-prefixed bridge methods, mapping each method name to a
 * handler that takes a request id, JSON params and a reply callback. Most entries hand all three
 * straight to AgoraService, which then answers through the callback.
 */
package cc.garterex.lecy.plugins.nativebridge

import cc.garterex.lecy.plugins.nativebridge.services.AgoraService
import cc.garterex.lecy.plugins.nativebridge.services.BridgeResponse
import org.json.JSONObject

internal fun agoraRoutes(service: AgoraService): NativeBridgeRoutes = mapOf(
  "agora.configure" to { id, params, callback ->
    service.configure(params.optString("appId", ""))
    // The success reply with {"ok": true} goes out as soon as configure returns, whatever appId
    // held, so the caller gets no result from configure itself.
    callback(BridgeResponse.success(id, JSONObject().put("ok", true)))
  },
  "agora.join" to { id, params, callback -> service.join(id, params, callback) },
  "agora.leave" to { id, params, callback -> service.leave(id, params, callback) },
  "agora.muteLocalAudio" to { id, params, callback -> service.muteLocalAudio(id, params, callback) },
  "agora.muteLocalVideo" to { id, params, callback -> service.muteLocalVideo(id, params, callback) },
  "agora.switchCamera" to { id, params, callback -> service.switchCamera(id, params, callback) },
  "agora.enableSpeakerphone" to { id, params, callback -> service.enableSpeakerphone(id, params, callback) },
  "agora.setVideoView" to { id, params, callback -> service.setVideoView(id, params, callback) },
  "agora.removeVideoView" to { id, params, callback -> service.removeVideoView(id, params, callback) },
)
