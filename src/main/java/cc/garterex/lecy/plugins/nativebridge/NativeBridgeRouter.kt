/*
 * Routes method-name strings from the web layer to native service objects and turns their JSON
 * replies into Capacitor JSObjects. Services are built lazily from the plugin's context, activity
 * and config, and those that push events get an onEvent hook into plugin.emitBridgeEvent. route
 * looks a method up in one map made of an inline table plus per-area sub-maps, moves musicPlayer
 * calls onto the main looper, and turns unknown methods and thrown exceptions into error
 * responses. Permission-gated methods pass through withPermission first, and handleActivityResult
 * fans activity results out to the services that start activities.
 */
package cc.garterex.lecy.plugins.nativebridge

import android.Manifest
import android.content.Intent
import android.os.Looper
import cc.garterex.lecy.MainActivity
import cc.garterex.lecy.plugins.nativebridge.services.AdMobService
import cc.garterex.lecy.plugins.nativebridge.services.AgoraService
import cc.garterex.lecy.plugins.nativebridge.services.AppUpdateService
import cc.garterex.lecy.plugins.nativebridge.services.AudioRouteService
import cc.garterex.lecy.plugins.nativebridge.services.AudioStreamService
import cc.garterex.lecy.plugins.nativebridge.services.BottomNavService
import cc.garterex.lecy.plugins.nativebridge.services.BridgeResponse
import cc.garterex.lecy.plugins.nativebridge.services.BrowserService
import cc.garterex.lecy.plugins.nativebridge.services.CallDispatcher
import cc.garterex.lecy.plugins.nativebridge.services.CallService
import cc.garterex.lecy.plugins.nativebridge.services.ContentScreenService
import cc.garterex.lecy.plugins.nativebridge.services.DeviceInfoService
import cc.garterex.lecy.plugins.nativebridge.services.ExternalUrlService
import cc.garterex.lecy.plugins.nativebridge.services.FileCacheService
import cc.garterex.lecy.plugins.nativebridge.services.FileHandleRegistry
import cc.garterex.lecy.plugins.nativebridge.services.FilePickerService
import cc.garterex.lecy.plugins.nativebridge.services.FileUploadService
import cc.garterex.lecy.plugins.nativebridge.services.FileViewerService
import cc.garterex.lecy.plugins.nativebridge.services.GalleryService
import cc.garterex.lecy.plugins.nativebridge.services.LaunchDataQueue
import cc.garterex.lecy.plugins.nativebridge.services.LocationService
import cc.garterex.lecy.plugins.nativebridge.services.MediaPickerService
import cc.garterex.lecy.plugins.nativebridge.services.MusicPlayerService
import cc.garterex.lecy.plugins.nativebridge.services.PermissionHelper
import cc.garterex.lecy.plugins.nativebridge.services.PermissionService
import cc.garterex.lecy.plugins.nativebridge.services.PushNotificationService
import cc.garterex.lecy.plugins.nativebridge.services.RecorderService
import cc.garterex.lecy.plugins.nativebridge.services.ScannerService
import cc.garterex.lecy.plugins.nativebridge.services.SocialAuthService
import cc.garterex.lecy.plugins.nativebridge.services.SpeechService
import cc.garterex.lecy.plugins.nativebridge.services.StatusBarService
import cc.garterex.lecy.plugins.nativebridge.services.StorageService
import cc.garterex.lecy.plugins.nativebridge.services.TtsService
import cc.garterex.lecy.plugins.nativebridge.services.WakeLockService
import cc.garterex.lecy.plugins.nativebridge.services.WebSocketService
import com.getcapacitor.JSObject
import org.json.JSONObject

/**
 * 统一路由中心
 *
 * 所有服务在此实例化，方法枚举统一注册。
 * 负责方法映射、统一错误响应。
 */
class NativeBridgeRouter(private val plugin: NativeBridgePlugin) {

    /**
     * Public and shared: withPermission and the push service's permission callback both go through
     * this one helper instance, so all runtime permission requests from the router use it.
     */
    val permissionHelper by lazy { PermissionHelper(plugin.activity) }

    /**
     * Kotlin lazy defaults to synchronized initialization, so each service is built once, on first
     * use, even if two threads reach it together; a service whose route is never called is never
     * created.
     */
    private val storageService by lazy { StorageService(plugin.context) }
    private val deviceInfoService by lazy { DeviceInfoService(plugin.context) }
    private val permissionService by lazy { PermissionService(plugin.activity) }
    private val wakeLockService by lazy { WakeLockService(plugin.activity) }
    private val recorderService by lazy { RecorderService(plugin.context) }
    private val locationService by lazy { LocationService(plugin.context) }
    private val mediaPickerService by lazy { MediaPickerService(plugin.activity) }
    private val galleryService by lazy { GalleryService(plugin.context) }
    private val speechService by lazy { SpeechService(plugin.context) }
    private val ttsService by lazy { TtsService(plugin.context) }
    /**
     * A missing googleWebClientId falls back to an empty string, so the service is still
     * constructed without that setting.
     */
    private val socialAuthService by lazy {
        val webClientId = plugin.config.getString("googleWebClientId", "")!!
        SocialAuthService(plugin.activity, webClientId)
    }
    private val browserService by lazy { BrowserService(plugin.activity) }
    private val contentScreenService by lazy { ContentScreenService(plugin.activity) }
    private val externalUrlService by lazy { ExternalUrlService(plugin.context) }
    private val adMobService by lazy { AdMobService(plugin.activity) }
    /**
     * onEvent is assigned inside the lazy initializer, so any caller that gets the instance sees
     * it already wired to emitBridgeEvent; only events raised during the constructor itself could
     * go unforwarded.
     */
    private val musicPlayerService by lazy {
        MusicPlayerService(plugin.context).also { svc ->
            svc.onEvent = { event, data -> plugin.emitBridgeEvent(event, data) }
        }
    }

    /**
     * The second constructor argument lets the service request permissions without holding the
     * helper itself: it forwards each (permission, callback) pair to
     * permissionHelper.checkAndRequest.
     */
    private val pushNotificationService by lazy {
        PushNotificationService(plugin.context) { permission, callback ->
            permissionHelper.checkAndRequest(permission, callback)
        }.also { svc -> svc.onEvent = { event, data -> plugin.emitBridgeEvent(event, data) } }
    }
    private val webSocketService by lazy { WebSocketService() }
    private val audioStreamService by lazy { AudioStreamService() }
    private val audioRouteService by lazy { AudioRouteService(plugin.context) }
    /**
     * Unlike its neighbours, this value comes from FileCacheService.init rather than a
     * constructor, and it is handed to cacheRoutes while routes is built.
     */
    private val fileCacheService by lazy { FileCacheService.init(plugin.context) }
    private val bottomNavService by lazy { BottomNavService(plugin) }
    private val statusBarService by lazy { StatusBarService(plugin) }
    private val filePickerService by lazy { FilePickerService(plugin.activity) }
    private val fileUploadService by lazy { FileUploadService(plugin.activity) }
    private val fileViewerService by lazy { FileViewerService(plugin.context) }
    /**
     * The update service is public so code outside the router can reach it. bundleVersion is ""
     * when bundleVersion is not configured.
     */
    val appUpdateService by lazy { AppUpdateService(
        plugin.context,
        manifestUrl = plugin.config.getString("manifestUrl", "https://tn.appupdate.example/manifest")!!,
        manifestKey = "XF+IBZFwkm5SCrw/+Mv3bDoXbxu4ojB2njmqIObM6Q4=",
        bundleVersion = plugin.config.getString("bundleVersion", "")!!,
        discoveryDomain = plugin.config.getString("discoveryDomain", "discovery.appupdate.example")!!,
        discoveryProviders = NativeBridgeConfig.DISCOVERY_PROVIDERS,
        discoveryDecoys = NativeBridgeConfig.DISCOVERY_DECOYS
    ) }
    /**
     * This service is passed to scannerRoutes while routes is initialized, so it is created with
     * the router rather than on first use; the same holds for the music player, push,
     * agoraService, callService, callDispatcher and file cache services.
     */
    private val scannerService by lazy { ScannerService(plugin.activity) }
    /**
     * Same event wiring as the music player: anything the service reports through onEvent is
     * forwarded to the web layer via emitBridgeEvent.
     */
    private val agoraService by lazy {
        AgoraService(plugin.activity).also { svc ->
            svc.onEvent = { event, data -> plugin.emitBridgeEvent(event, data) }
        }
    }
    private val callService by lazy {
        CallService(plugin.context).also { svc ->
            svc.onEvent = { event, data -> plugin.emitBridgeEvent(event, data) }
        }
    }
    /**
     * Emits through emitBridgeEvent like callService; the two are separate instances with separate
     * route maps (callRoutes and callDispatcherRoutes).
     */
    private val callDispatcher by lazy {
        CallDispatcher(plugin.activity).also { svc ->
            svc.onEvent = { event, data -> plugin.emitBridgeEvent(event, data) }
        }
    }

    /**
     * Every result is offered to all four services in this order, whatever the request code;
     * touching a service here creates it if it has not been built yet.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        socialAuthService.handleActivityResult(requestCode, resultCode, data)
        mediaPickerService.handleActivityResult(requestCode, resultCode, data)
        filePickerService.handleActivityResult(requestCode, resultCode, data)
        scannerService.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * The reply id is kept so a denial answers the same request; block runs only after a grant,
     * possibly later once the user responds to the system dialog, and on denial the service is
     * never called.
     */
    private fun withPermission(permission: String, id: String, cb: (JSONObject) -> Unit, block: () -> Unit) {
        permissionHelper.checkAndRequest(permission) { granted ->
            if (!granted) {
                cb(BridgeResponse.error(id, "PERMISSION_DENIED", "Required permission was denied"))
            } else {
                block()
            }
        }
    }

    /**
     * Keys are bridge method names; each value takes (request id, params, reply callback). The
     * sub-maps are joined with +, so if a key appears twice the later map's entry replaces the
     * earlier one.
     */
    private val routes: Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit> =
        mapOf(
            "bridge.ping" to PingRoute(this),

            // 存储
            "storage.get"    to { id, p, cb -> storageService.get(id, p, cb) },
            "storage.set"    to { id, p, cb -> storageService.set(id, p, cb) },
            "storage.remove" to { id, p, cb -> storageService.remove(id, p, cb) },
            "storage.clear"  to { id, p, cb -> storageService.clear(id, p, cb) },

            // 设备信息 & 设置引导
            "getDeviceInfo" to { id, p, cb -> deviceInfoService.getDeviceInfo(id, p, cb) },
            "openSettings"  to { id, p, cb -> permissionService.openSettings(id, p, cb) },

            // 屏幕唤醒锁
            "wakelock.enable"  to { id, p, cb -> wakeLockService.enable(id, p, cb) },
            "wakelock.disable" to { id, p, cb -> wakeLockService.disable(id, p, cb) },

            // 语音录制
            "record.start"  to { id, p, cb -> withPermission(Manifest.permission.RECORD_AUDIO, id, cb) { recorderService.start(id, p, cb) } },
            "record.stop"   to { id, p, cb -> recorderService.stop(id, p, cb) },
            "record.cancel" to { id, p, cb -> recorderService.cancel(id, p, cb) },

            // 地理位置（需要定位权限）
            "getLocation" to { id, p, cb -> withPermission(Manifest.permission.ACCESS_FINE_LOCATION, id, cb) { locationService.getLocation(id, p, cb) } },

            // 相册选图
            "pickImage" to { id, p, cb -> mediaPickerService.pickImage(id, p, cb) },
            "pickMedia" to { id, p, cb -> mediaPickerService.pickMedia(id, p, cb) },

            // 拍照（需要相机权限）
            "takePhoto" to { id, p, cb -> withPermission(Manifest.permission.CAMERA, id, cb) { mediaPickerService.takePhoto(id, p, cb) } },

            // 保存到相册
            "saveImageToGallery" to { id, p, cb -> galleryService.saveToGallery(id, p, cb) },

            // 文件选择、上传、打开与释放
            "pickFile"     to { id, p, cb -> filePickerService.pickFile(id, p, cb) },
            "file.upload"  to { id, p, cb -> fileUploadService.upload(id, p, cb) { event, data -> plugin.emitBridgeEvent(event, data) } },
            "file.open"    to { id, p, cb -> fileViewerService.openFile(id, p, cb) },
            "file.release" to { id, p, cb ->
                val fileId = p.optString("fileId", "")
                // Accepts a single fileId, an array fileIds, or both; both are released when
                // present, and absent or blank values are skipped.
                val fileIds = p.optJSONArray("fileIds")
                if (fileId.isNotBlank()) {
                    FileHandleRegistry.release(fileId)
                }
                if (fileIds != null) {
                    // Each array element is read with getString; an exception here propagates out
                    // of the handler and route reports it as NATIVE_ERROR.
                    val ids = (0 until fileIds.length()).map { fileIds.getString(it) }
                    FileHandleRegistry.release(ids)
                }
                // Replies released true whatever was passed, including when neither fileId nor
                // fileIds was given.
                cb(BridgeResponse.success(id, JSONObject().put("released", true)))
            },

            // 语音转文字（开始识别需要麦克风权限）
            "speech.start"  to { id, p, cb -> withPermission(Manifest.permission.RECORD_AUDIO, id, cb) { speechService.start(id, p, cb) } },
            "speech.stop"   to { id, p, cb -> speechService.stop(id, p, cb) },
            "speech.cancel" to { id, p, cb -> speechService.cancel(id, p, cb) },
            "speech.getLocales" to { id, p, cb -> speechService.getLocales(id, p, cb) },
            "speech.startContinuous" to { id, p, cb -> withPermission(Manifest.permission.RECORD_AUDIO, id, cb) { speechService.startContinuous(id, p, cb) { event, data -> plugin.emitBridgeEvent(event, data) } } },
            "speech.stopContinuous"  to { id, p, cb -> speechService.stopContinuous(id, p, cb) },

            // 文字转语音
            "tts.speak"        to { id, p, cb -> ttsService.speak(id, p, cb) },
            "tts.stop"         to { id, p, cb -> ttsService.stop(id, p, cb) },
            "tts.getLanguages" to { id, p, cb -> ttsService.getLanguages(id, p, cb) },

            // 第三方登录
            "signInWithGoogle"  to { id, p, cb -> socialAuthService.signInWithGoogle(id, p, cb) },
            "signInWithApple"   to { id, p, cb -> socialAuthService.signInWithApple(id, p, cb) },
            "signOut"           to { id, p, cb -> socialAuthService.signOut(id, p, cb) },

            // 内部浏览器
            "openInAppUrl"      to { id, p, cb -> browserService.openInAppUrl(id, p, cb) },
            "openInAppWebview"  to { id, p, cb -> browserService.openInAppWebview(id, p, cb) },

            // 原生内容页
            "openContentScreen" to { id, p, cb -> contentScreenService.openContentScreen(id, p, cb) },

            // Splash control
            "splash.hide" to { id, _, cb ->
                plugin.bridge?.eval(
                    "if(window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.SplashScreen&&window.Capacitor.Plugins.SplashScreen.hide){window.Capacitor.Plugins.SplashScreen.hide();}",
                    null
                )
                // The script checks each level before calling hide, so it does nothing when the
                // splash plugin is absent; when bridge is null nothing is evaluated, yet success
                // is still returned.
                cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
            },

            // 外部链接
            "openExternalUrl" to { id, p, cb -> externalUrlService.open(id, p, cb) },

            // 系统分享
            "share" to { id, p, cb ->
                val text = p.optString("text", "")
                val url = p.optString("url", "")
                // Blank parts are dropped and the rest joined by a newline: text "a" with url "b"
                // gives "a\nb", text "a" with an empty url gives "a", and two blanks give "" and
                // the BAD_REQUEST reply.
                val shareText = listOf(text, url).filter { it.isNotBlank() }.joinToString("\n")
                if (shareText.isBlank()) {
                    cb(BridgeResponse.error(id, "BAD_REQUEST", "Nothing to share"))
                } else {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareText)
                    }
                    // A chooser with a null title lets the user pick the receiving app; success
                    // means only that the chooser was started, not that anything was sent.
                    plugin.activity.startActivity(Intent.createChooser(intent, null))
                    cb(BridgeResponse.success(id, JSONObject().put("shared", true)))
                }
            },

            // AdMob 广告
            "admob.showInterstitial" to { id, p, cb -> adMobService.showInterstitial(id, p, cb) },
            "admob.showRewarded"    to { id, p, cb -> adMobService.showRewarded(id, p, cb) },
            "admob.showBanner"      to { id, p, cb -> adMobService.showBanner(id, p, cb) },
            "admob.hideBanner"      to { id, p, cb -> adMobService.hideBanner(id, p, cb) },

            // 底部导航协议
            "bottomNav.configure"    to { id, p, cb -> bottomNavService.configure(id, p, cb) },
            "bottomNav.setActiveTab" to { id, p, cb -> bottomNavService.setActiveTab(id, p, cb) },
            "bottomNav.show"         to { id, p, cb -> bottomNavService.show(id, p, cb) },
            "bottomNav.hide"         to { id, p, cb -> bottomNavService.hide(id, p, cb) },
            "bottomNav.setBadge"     to { id, p, cb -> bottomNavService.setBadge(id, p, cb) },

            // 状态栏协议
            "statusBar.setStyle"           to { id, p, cb -> statusBarService.setStyle(id, p, cb) },
            "statusBar.setBackgroundColor" to { id, p, cb -> statusBarService.setBackgroundColor(id, p, cb) },

            // OTA 更新
            "app.updateReady"    to { id, p, cb ->
                (plugin.activity as? MainActivity)?.hideLoadingOverlay()
                // The loading overlay is hidden only when the activity is a MainActivity, and that
                // happens before the update service handles the request.
                appUpdateService.updateReady(id, p, cb)
            },
            "app.updateVersion"  to { id, p, cb -> appUpdateService.updateVersion(id, p, cb) },
            "app.applyUpdate"    to { id, _, cb ->
                val applied = appUpdateService.applyPendingIfExists()
                // The reply is sent first; the web base path is switched afterwards, so the caller
                // gets applied before the content source changes.
                cb(BridgeResponse.success(id, JSONObject().put("applied", applied)))
                if (applied) {
                    // If resolveWebDir returns null the reply still says applied true but the base
                    // path stays as it was; setServerBasePath runs on the UI thread.
                    val dir = appUpdateService.resolveWebDir()?.absolutePath
                    if (dir != null) {
                        plugin.activity.runOnUiThread {
                            plugin.bridge.setServerBasePath(dir)
                        }
                    }
                }
            },
            "app.restart"        to { id, _, cb ->
                cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
                // Replying before the cache is cleared and the page reloaded lets the caller
                // receive the result before the reload replaces the page.
                plugin.activity.runOnUiThread { plugin.bridge.webView.clearCache(true); plugin.bridge.webView.reload() }
            },

            // App 启动数据协议
            "app.getLaunchData"      to { id, _, cb ->
                cb(BridgeResponse.success(id, JSONObject().put("items", LaunchDataQueue.peekAll())))
            },
            "app.consumeLaunchData"  to { id, _, cb ->
                LaunchDataQueue.clear()
                // getLaunchData only peeks, leaving the items queued, so the usual order is get
                // then consume; consume clears every queued item, including any that arrived after
                // the last get.
                cb(BridgeResponse.success(id, JSONObject().put("consumed", true)))
            },

            // 事件协议
            "event.register" to { id, p, cb ->
                val eventType = p.optString("eventType", "")
                // A blank or missing eventType registers nothing but still replies registered
                // true; unregister behaves the same way.
                if (eventType.isNotBlank()) {
                    plugin.registerEventType(eventType)
                }
                cb(BridgeResponse.success(id, JSONObject().put("registered", true)))
            },
            "event.unregister" to { id, p, cb ->
                val eventType = p.optString("eventType", "")
                if (eventType.isNotBlank()) {
                    plugin.unregisterEventType(eventType)
                }
                cb(BridgeResponse.success(id, JSONObject().put("unregistered", true)))
            },

            // 横竖屏协议
            "app.setOrientation" to { id, p, cb ->
                val o = p.optString("orientation", "portrait")
                plugin.activity.runOnUiThread {
                    // Only the exact string "landscape" selects sensor landscape; a missing value,
                    // "portrait" or any other string locks to portrait.
                    plugin.activity.requestedOrientation = if (o == "landscape")
                        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else
                        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // The reply goes out right away, without waiting for the UI-thread change to run.
                cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
            }
        ) + musicPlayerRoutes(musicPlayerService) +
            pushRoutes(pushNotificationService) +
            scannerRoutes(scannerService) +
            agoraRoutes(agoraService) +
            callRoutes(callService) +
            callDispatcherRoutes(callDispatcher) +
            audioRoutes() +
            cacheRoutes(fileCacheService)

    /**
     * Each request ends in exactly one of three places: METHOD_NOT_FOUND for unknown names, the
     * handler's own reply converted to JSObject, or NATIVE_ERROR when the handler throws.
     */
    fun route(id: String, method: String, params: JSObject, completion: (JSObject) -> Unit) {
        val handler = routes[method]
        if (handler == null) {
            completion(toJSObject(BridgeResponse.error(id, "METHOD_NOT_FOUND", "Unknown method: $method")))
            return
        }
        // The music player's state, its MediaPlayer (whose callbacks come to the looper that made
        // it), its session buttons and its ticker belong to the main looper: its calls go there.
        if (method.startsWith("musicPlayer.") && !Looper.getMainLooper().isCurrentThread) {
            // Re-entering route on the UI thread repeats the map lookup, and this time the looper
            // check passes, so the handler runs there with the same id and completion.
            plugin.activity.runOnUiThread { route(id, method, params, completion) }
            return
        }
        // Only exceptions thrown while the handler runs synchronously are caught; failures inside
        // callbacks that a service fires later are not covered by this block.
        try {
            handler(id, params) { responseJson ->
                completion(toJSObject(responseJson))
            }
        } catch (e: Exception) {
            // A thrown exception with no message is reported as "Unknown error" under the same
            // request id.
            completion(toJSObject(BridgeResponse.error(id, "NATIVE_ERROR", e.message ?: "Unknown error")))
        }
    }

    /**
     * The handlers here resolve their services only when called, so building this map does not
     * create the socket, audio stream or audio route services; each is created on its first call.
     */
    private fun audioRoutes(): Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit> = mapOf(
        "ws.connect" to { id, p, cb -> webSocketService.connect(id, p, cb) { event, data -> plugin.emitBridgeEvent(event, data) } },
        "ws.send" to { id, p, cb -> webSocketService.send(id, p, cb) },
        "ws.close" to { id, p, cb -> webSocketService.close(id, p, cb) },
        "audioStream.start" to { id, p, cb -> withPermission(Manifest.permission.RECORD_AUDIO, id, cb) { audioStreamService.start(id, p, cb) { event, data -> plugin.emitBridgeEvent(event, data) } } },
        "audioStream.stop" to { id, p, cb -> audioStreamService.stop(id, p, cb) },
        "audio.configureSession" to { id, p, cb -> audioRouteService.configureSession(id, p, cb) },
        "audio.setSpeaker" to { id, p, cb -> audioRouteService.setSpeaker(id, p, cb) }
    )

    companion object {
        // Converts by serializing to a string and parsing it again, so the JSObject is a separate
        // tree from the JSONObject the service built.
        fun toJSObject(json: JSONObject): JSObject {
            return JSObject(json.toString())
        }
    }

    // 返回平台、包名、版本号与构建号
    internal fun handlePing(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val ctx = plugin.context
        // If the package lookup throws, packageInfo is null and the reply still succeeds, with
        // version "unknown" and buildNumber "0".
        val packageInfo = try {
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        } catch (e: Exception) {
            null
        }
        cb(BridgeResponse.success(id, JSONObject().apply {
            put("ok", true)
            put("platform", "android")
            put("appId", ctx.packageName)
            put("version", packageInfo?.versionName ?: "unknown")
            // longVersionCode is sent as a decimal string, so a versionCode of 42 is sent as "42",
            // and the 0L fallback gives "0".
            put("buildNumber", (packageInfo?.longVersionCode ?: 0L).toString())
        }))
    }
}
