/*
 * Builds the routing table for call control, mapping each bridge method name to a CallDispatcher
 * method that gets the request id, params and reply callback.
 */
package cc.garterex.lecy.plugins.nativebridge

import cc.garterex.lecy.plugins.nativebridge.services.CallDispatcher

/**
 * The two "nativeRtc." entries go to dispatcher.nativeRtcService instead of the dispatcher itself.
 * Their names differ from the methods they call: "nativeRtc.addCandidate" runs addIceCandidate.
 */
internal fun callDispatcherRoutes(dispatcher: CallDispatcher): NativeBridgeRoutes = mapOf(
  "call.start" to { id, params, callback -> dispatcher.start(id, params, callback) },
  "call.hangup" to { id, params, callback -> dispatcher.hangup(id, params, callback) },
  "call.setSpeaker" to { id, params, callback -> dispatcher.setSpeaker(id, params, callback) },
  "call.setMic" to { id, params, callback -> dispatcher.setMic(id, params, callback) },
  "call.setVideo" to { id, params, callback -> dispatcher.setVideo(id, params, callback) },
  "call.setVideoFrame" to { id, params, callback -> dispatcher.setVideoFrame(id, params, callback) },
  "call.removeVideoFrame" to { id, params, callback -> dispatcher.removeVideoFrame(id, params, callback) },
  "call.switchCamera" to { id, params, callback -> dispatcher.switchCamera(id, params, callback) },
  "nativeRtc.setRemoteDescription" to { id, params, callback ->
    dispatcher.nativeRtcService.setRemoteDescription(id, params, callback)
  },
  "nativeRtc.addCandidate" to { id, params, callback ->
    dispatcher.nativeRtcService.addIceCandidate(id, params, callback)
  },
)
