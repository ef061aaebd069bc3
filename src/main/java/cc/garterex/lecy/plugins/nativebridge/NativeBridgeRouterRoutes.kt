/*
 * Builds lookup tables that map dotted method names such as "cache.fetch" or "musicPlayer.play" to
 * handlers, with one table per native service. Every handler takes a request id, a JSON params
 * object and a callback that receives the JSON reply. Nearly all of them forward these values
 * unchanged to the service method of the same name, which then answers through the callback. The
 * only handler with logic of its own is "scanner.start", which asks the router's permission helper
 * for camera access before the scanner service is touched. Each table uses its own name prefix, so
 * no key appears in two of them.
 */
package cc.garterex.lecy.plugins.nativebridge

import android.Manifest
import cc.garterex.lecy.plugins.nativebridge.services.BridgeResponse
import cc.garterex.lecy.plugins.nativebridge.services.CallService
import cc.garterex.lecy.plugins.nativebridge.services.FileCacheService
import cc.garterex.lecy.plugins.nativebridge.services.MusicPlayerService
import cc.garterex.lecy.plugins.nativebridge.services.PushNotificationService
import cc.garterex.lecy.plugins.nativebridge.services.ScannerService
import org.json.JSONObject

/**
 * This is a plain function rather than a router extension, since none of its four handlers read
 * router state. Each handler passes id, params and cb straight through to the file cache method of
 * the same name.
 */
fun cacheRoutes(service: FileCacheService): Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit> =
    mapOf(
        "cache.check" to { id, params, cb -> service.check(id, params, cb) },
        "cache.fetch" to { id, params, cb -> service.fetch(id, params, cb) },
        "cache.remove" to { id, params, cb -> service.remove(id, params, cb) },
        "cache.clear" to { id, params, cb -> service.clear(id, params, cb) },
    )

/**
 * Declared on NativeBridgeRouter so that "scanner.start" can reach its permissionHelper. The torch
 * and stop routes forward directly without any permission check.
 */
fun NativeBridgeRouter.scannerRoutes(service: ScannerService): Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit> {
    return mapOf(
        "scanner.start" to { id, params, cb ->
            permissionHelper.checkAndRequest(Manifest.permission.CAMERA) { granted ->
                if (!granted) {
                    // The error reply carries the caller's id so the failure can be matched to its
                    // request. "PERMISSION_DENIED" is the code a caller should test for.
                    cb(BridgeResponse.error(id, "PERMISSION_DENIED", "Required permission was denied"))
                    // Leaves the permission callback at this point so that a denied request gets
                    // exactly one reply and the scanner service is never started.
                    return@checkAndRequest
                }
                // Reached only when camera permission was granted. From here the service owns the
                // reply through cb.
                service.start(id, params, cb)
            }
        },
        "scanner.toggleTorch" to { id, params, cb -> service.toggleTorch(id, params, cb) },
        "scanner.stop" to { id, params, cb -> service.stop(id, params, cb) },
    )
}

/**
 * The ringing routes discard params with an underscore and pass only the id and callback, so
 * anything sent in params for those two methods is ignored.
 */
fun callRoutes(service: CallService): Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit> =
    mapOf(
        "call.reportIncoming" to { id, params, cb -> service.reportIncoming(id, params, cb) },
        "call.reportEnded" to { id, params, cb -> service.reportEnded(id, params, cb) },
        "call.startRinging" to { id, _, cb -> service.startRinging(id, cb) },
        "call.stopRinging" to { id, _, cb -> service.stopRinging(id, cb) },
    )

/**
 * Nine push notification routes, each forwarding id, params and cb unchanged to the matching
 * PushNotificationService method. Replies come only from the service.
 */
fun NativeBridgeRouter.pushRoutes(service: PushNotificationService): Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit> =
    mapOf(
        "push.requestPermission" to { id, params, cb -> service.requestPermission(id, params, cb) },
        "push.getToken" to { id, params, cb -> service.getToken(id, params, cb) },
        "push.getDebugInfo" to { id, params, cb -> service.getDebugInfo(id, params, cb) },
        "push.showLocal" to { id, params, cb -> service.showLocal(id, params, cb) },
        "push.checkFcmAvailability" to { id, params, cb -> service.checkFcmAvailability(id, params, cb) },
        "push.setPersistentToken" to { id, params, cb -> service.setPersistentToken(id, params, cb) },
        "push.clearPersistentToken" to { id, params, cb -> service.clearPersistentToken(id, params, cb) },
        "push.isBatteryOptimized" to { id, params, cb -> service.isBatteryOptimized(id, params, cb) },
        "push.requestBatteryWhitelist" to { id, params, cb -> service.requestBatteryWhitelist(id, params, cb) },
    )

/**
 * Twenty-two music player routes cover queue editing, transport control, playback settings,
 * resource resolver setup and now-playing state. Every entry forwards its three arguments
 * unchanged, so argument checking and replies are left entirely to MusicPlayerService.
 */
fun NativeBridgeRouter.musicPlayerRoutes(service: MusicPlayerService): Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit> =
    mapOf(
        "musicPlayer.loadQueue" to { id, params, cb -> service.loadQueue(id, params, cb) },
        "musicPlayer.addToQueue" to { id, params, cb -> service.addToQueue(id, params, cb) },
        "musicPlayer.removeFromQueue" to { id, params, cb -> service.removeFromQueue(id, params, cb) },
        "musicPlayer.moveInQueue" to { id, params, cb -> service.moveInQueue(id, params, cb) },
        "musicPlayer.clearQueue" to { id, params, cb -> service.clearQueue(id, params, cb) },
        "musicPlayer.getQueue" to { id, params, cb -> service.getQueue(id, params, cb) },
        "musicPlayer.play" to { id, params, cb -> service.play(id, params, cb) },
        "musicPlayer.pause" to { id, params, cb -> service.pause(id, params, cb) },
        "musicPlayer.stop" to { id, params, cb -> service.stop(id, params, cb) },
        "musicPlayer.next" to { id, params, cb -> service.next(id, params, cb) },
        "musicPlayer.previous" to { id, params, cb -> service.previous(id, params, cb) },
        "musicPlayer.seekTo" to { id, params, cb -> service.seekTo(id, params, cb) },
        "musicPlayer.skipForward" to { id, params, cb -> service.skipForward(id, params, cb) },
        "musicPlayer.skipBackward" to { id, params, cb -> service.skipBackward(id, params, cb) },
        "musicPlayer.setPlaybackRate" to { id, params, cb -> service.setPlaybackRate(id, params, cb) },
        "musicPlayer.setRepeatMode" to { id, params, cb -> service.setRepeatMode(id, params, cb) },
        "musicPlayer.setShuffle" to { id, params, cb -> service.setShuffle(id, params, cb) },
        "musicPlayer.setResourceResolver" to { id, params, cb -> service.setResourceResolver(id, params, cb) },
        "musicPlayer.clearResourceResolver" to { id, params, cb -> service.clearResourceResolver(id, params, cb) },
        "musicPlayer.updateNowPlaying" to { id, params, cb -> service.updateNowPlaying(id, params, cb) },
        "musicPlayer.getState" to { id, params, cb -> service.getState(id, params, cb) },
        "musicPlayer.setSystemControlMode" to { id, params, cb -> service.setSystemControlMode(id, params, cb) },
    )
