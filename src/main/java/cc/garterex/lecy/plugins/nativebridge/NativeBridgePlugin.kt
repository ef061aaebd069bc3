package cc.garterex.lecy.plugins.nativebridge

import android.content.Intent
import android.util.Log
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import cc.garterex.lecy.plugins.nativebridge.services.BridgeResponse
import cc.garterex.lecy.plugins.nativebridge.services.CallService

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * NativeBridgePlugin — Capacitor native plugin for NativeBridge.
 *
 * Dispatches typed JSON messages from the WebView's NativeBridge JS SDK
 * to native services through [NativeBridgeRouter].
 *
 * Lifecycle:
 * - `load()` registers bridge-shim.js via WebViewCompat.addDocumentStartJavaScript
 * - Triggers an OTA check on cold launch unless a custom start path is configured
 */
@CapacitorPlugin(name = "NativeBridge")
class NativeBridgePlugin : Plugin() {

    private lateinit var router: NativeBridgeRouter
    private var bridgeShimScript: String? = null
    private val registeredEvents = Collections.synchronizedSet(mutableSetOf<String>())
    private val eventCounter = AtomicInteger()

    /**
     * Whether the fallback shim injection path is active.
     */
    var needsFallbackShimInjection = false
        private set

    override fun load() {
        // Set first so code reaching the plugin through instance sees it from the start of load;
        // cleared in handleOnDestroy.
        instance = this
        // The router must exist before performOTACheck, which reads its appUpdateService.
        router = NativeBridgeRouter(this)

        // Load bridge-shim.js from the app's assets
        loadBridgeShimScript()

        // Register bridge-shim.js for automatic injection on every page load
        injectBridgeShim()

        // Trigger immediate OTA check on cold launch
        performOTACheck()
    }

    override fun handleOnDestroy() {
        instance = null
    }

    /**
     * Load bridge-shim.js content from public/ in the app's assets.
     */
    private fun loadBridgeShimScript() {
        try {
            // Any read failure leaves the script null, which turns both injection paths into
            // no-ops.
            bridgeShimScript = context.assets.open("public/bridge-shim.js")
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            Log.w("NativeBridge", "bridge-shim.js not found in assets", e)
            bridgeShimScript = null
        }
    }

    /**
     * Register bridge-shim.js for automatic injection on every page load.
     * Uses WebViewCompat.addDocumentStartJavaScript where supported.
     */
    private fun injectBridgeShim() {
        // With no shim asset, neither injection path is set up and the fallback flag stays false.
        val script = bridgeShimScript ?: return
        val webView = bridge.webView ?: return

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The "*" rule applies the shim to every origin, and it runs before page scripts on
            // each navigation.
            WebViewCompat.addDocumentStartJavaScript(webView, script, setOf("*"))
        } else {
            // On older WebView versions, flag that we need fallback injection.
            needsFallbackShimInjection = true
        }
    }

    /**
     * Inject the bridge shim via evaluateJavascript() as a fallback
     * for WebView versions that don't support addDocumentStartJavaScript.
     */
    fun injectBridgeShimFallback(webView: WebView) {
        val script = bridgeShimScript ?: return
        webView.evaluateJavascript(script, null)
    }

    /**
     * Trigger an immediate OTA check on app launch.
     * Runs asynchronously so it doesn't block startup. If an update is
     * present afterwards, the WebView is switched to its directory.
     *
     * Skipped when a custom server.appStartPath is configured.
     */
    private fun performOTACheck() {
        // Skip on cold launch if a custom start path is configured
        if (hasCustomStartPath()) return

        val appUpdateService = router.appUpdateService
        Thread {
            // The cold launch check finishes before the existence test, so an update fetched by
            // this check is picked up in the same pass.
            appUpdateService.performColdLaunchCheck()
            if (appUpdateService.currentUpdateExists()) {
                val webDir = appUpdateService.resolveWebDir()?.absolutePath
                if (webDir != null) {
                    // Runs on the worker thread, so the base path switch is posted to the UI
                    // thread, where the bridge's WebView is touched.
                    activity.runOnUiThread { bridge.setServerBasePath(webDir) }
                }
            }
        }.start()
    }

    /**
     * Check if capacitor.config.json has a custom server.appStartPath configured.
     */
    private fun hasCustomStartPath(): Boolean {
        return try {
            val json = bridge.context.assets.open("capacitor.config.json")
                .bufferedReader().use { it.readText() }
            val config = JSONObject(json)
            val server = config.optJSONObject("server")
            // A missing server block or an empty appStartPath both count as no custom path.
            server != null && server.optString("appStartPath", "").isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Perform a background OTA check.
     * Dispatches an `update.available` event when the check reports one.
     */
    fun performBackgroundOTACheck() {
        router.appUpdateService.performBackgroundCheck {
            // Emit update.available event
            emitBridgeEvent("update.available", JSONObject())
        }
    }

    /**
     * Apply OTA update if no active calls and pending update exists.
     *
     * Applies the update on a background thread and, if it was applied,
     * switches the WebView to the update's directory.
     */
    fun applyOTAIfSafe() {
        // An update is never applied while a call is active; the method returns without retrying,
        // so a later call must try again.
        if (CallService.hasActiveCalls()) return
        val appUpdateService = router.appUpdateService
        // Tested on the calling thread so no worker thread is started when nothing is pending.
        if (!appUpdateService.pendingUpdateExists()) return

        Thread {
            // The base path is switched only when the apply step reports success, not merely when
            // an update exists.
            if (appUpdateService.applyPendingIfExists()) {
                val webDir = appUpdateService.resolveWebDir()?.absolutePath
                if (webDir != null) {
                    activity.runOnUiThread { bridge.setServerBasePath(webDir) }
                }
            }
        }.start()
    }

    /**
     * Forward onActivityResult to the router.
     */
    override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleOnActivityResult(requestCode, resultCode, data)
        // Both the superclass and the router receive each result.
        router.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Forwards an activity result to the router.
     */
    fun forwardActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        router.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Forwards permission results to the router's PermissionHelper.
     */
    fun forwardPermissionResult(requestCode: Int, grantResults: IntArray) {
        router.permissionHelper.handlePermissionResult(requestCode, grantResults)
    }

    /**
     * Whether the given request code belongs to the NativeBridge PermissionHelper range.
     */
    fun isPermissionRequestCode(requestCode: Int): Boolean {
        return router.permissionHelper.isInRange(requestCode)
    }

    // ─── Core Plugin Methods ─────────────────────────────────────────────

    @PluginMethod
    fun dispatch(call: PluginCall) {
        // A missing id becomes an empty string so error responses can still be built.
        val id = call.getString("id") ?: ""
        val method = call.getString("method")
        if (method.isNullOrBlank()) {
            // Validation errors resolve rather than reject, so the JS side always receives a
            // BridgeResponse shape.
            call.resolve(
                NativeBridgeRouter.toJSObject(
                    BridgeResponse.error(id, "INVALID_METHOD", "method is required")
                )
            )
            return
        }
        // Missing params become an empty object, so routes never see null.
        val params = call.getObject("params") ?: JSObject()

        router.route(id, method, params) { response ->
            call.resolve(response)
        }
    }

    @PluginMethod
    fun registerEvent(call: PluginCall) {
        val eventType = call.getString("eventType")
        if (eventType.isNullOrBlank()) {
            call.resolve(
                NativeBridgeRouter.toJSObject(
                    BridgeResponse.error("", "INVALID_EVENT", "eventType is required")
                )
            )
            return
        }
        // A set, so registering twice is harmless and one unregister removes it.
        registeredEvents.add(eventType)

        val result = JSObject()
        result.put("registered", true)
        result.put("eventType", eventType)
        call.resolve(result)
    }

    @PluginMethod
    fun unregisterEvent(call: PluginCall) {
        val eventType = call.getString("eventType")
        if (eventType.isNullOrBlank()) {
            call.resolve(
                NativeBridgeRouter.toJSObject(
                    BridgeResponse.error("", "INVALID_EVENT", "eventType is required")
                )
            )
            return
        }
        // Removing an event that was never registered still reports unregistered as true.
        registeredEvents.remove(eventType)

        val result = JSObject()
        result.put("unregistered", true)
        result.put("eventType", eventType)
        call.resolve(result)
    }

    // ─── Event Emission for Native Services ──────────────────────────────

    /**
     * Check if a given event type is registered.
     */
    fun hasRegisteredEvent(eventType: String): Boolean {
        return registeredEvents.contains(eventType)
    }

    /**
     * Register an event type programmatically (from native services).
     */
    fun registerEventType(eventType: String) {
        registeredEvents.add(eventType)
    }

    /**
     * Unregister an event type programmatically (from native services).
     */
    fun unregisterEventType(eventType: String) {
        registeredEvents.remove(eventType)
    }

    /**
     * Emit a bridge event to the web client via evaluateJavascript.
     * Only dispatches if the event type is registered.
     */
    fun emitBridgeEvent(event: String, data: JSONObject) {
        // Unregistered events are dropped silently without building a payload or touching the
        // WebView.
        if (!registeredEvents.contains(event)) return

        // Emits from different threads each take their own counter value.
        val eventNumber = eventCounter.incrementAndGet()
        val eventJson = JSONObject().apply {
            // The id joins the event name and a per-instance counter, for example
            // "update.available_3" for the third emit of any event since load.
            put("_eid", "${event}_$eventNumber")
            put("event", event)
            put("data", data)
        }

        // The guard makes the script a no-op on pages where the SDK has not loaded, instead of
        // throwing.
        val script =
            "if(window.NativeBridge&&window.NativeBridge._handleEvent){window.NativeBridge._handleEvent($eventJson);}"

        val webView = bridge.webView ?: return
        // Posting to the WebView's thread lets native services emit from any thread; the WebView
        // is read again inside in case it has gone since.
        webView.post {
            bridge.webView?.evaluateJavascript(script, null)
        }
    }

    /**
     * Emit an app.newIntent event with empty data.
     */
    fun emitNewIntentEvent() {
        emitBridgeEvent("app.newIntent", JSONObject())
    }

    companion object {
        /** Currently loaded plugin instance. */
        @Volatile
        var instance: NativeBridgePlugin? = null
            /**
             * Only load and handleOnDestroy write this; Volatile makes the write visible to other
             * threads reading it.
             */
            private set
    }
}
