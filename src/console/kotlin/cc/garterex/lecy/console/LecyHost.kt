package cc.garterex.lecy.console

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import cc.garterex.lecy.MainActivity
import com.getcapacitor.BridgeWebViewClient
import com.getcapacitor.MessageHandler
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Records every script the app evaluates in a WebView, in order: Capacitor's replies
 * (`window.Capacitor.fromNative`) and NativeBridge events (`NativeBridge._handleEvent`); and
 * counts the URL loads.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts.add(script) }
        super.evaluateJavascript(script, callback)
    }

    /** How many times the app asked this WebView to load a URL. */
    var loads = 0

    @Implementation
    override fun loadUrl(url: String) {
        loads++
        super.loadUrl(url)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** The device's WebView provider for service workers, which Robolectric lacks. */
@Implements(ServiceWorkerController::class)
class DeviceServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = error("not used")
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

/**
 * Plays the device, the user and the web page around MainActivity under Robolectric: bridge calls
 * go in through Capacitor's `androidBridge` message handler as the page posts them, and host
 * actions answer permission prompts and activities started for a result, deliver intents, drive the
 * WebView client and let time pass. Everything the app shows the outside is handed to [out].
 */
class LecyHost(private val out: (String) -> Unit = {}) {

    val app: Context = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView
    val events = mutableListOf<JSONObject>()
    val startedActivities = mutableListOf<Intent>()
    private var seq = 0
    private var seenScripts = 0
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val seenNotifications = mutableSetOf<String>()

    /** Starts MainActivity from the launcher, as the device would. */
    fun start(): LecyHost {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.0.0"
        })
        synchronized(RecordingWebView.scripts) { RecordingWebView.scripts.clear() }
        // FileProvider keeps each authority's roots in a static map, but every run has new app dirs.
        (ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache")).clear()
        // Frames come at the device's pace, one a host step: the launch splash holds the first
        // draw and asks for frame after frame until it is hidden.
        ShadowChoreographer.setPaused(true)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app.packageName, MainActivity::class.java.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        settle()
        return this
    }

    /** Posts a dispatch call the way the page does and waits for its reply. */
    fun call(method: String?, params: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject? =
        plugin("dispatch", dispatchOptions(method, params), timeoutMs)

    private fun dispatchOptions(method: String?, params: JSONObject): JSONObject {
        val options = JSONObject().put("id", "r${++seq}").put("params", params)
        if (method != null) options.put("method", method)
        return options
    }

    /** Calls a plugin method, NativeBridge's unless named; answers its resolved data, or null when none came in time. */
    fun plugin(methodName: String, options: JSONObject, timeoutMs: Long = 10_000, pluginId: String = "NativeBridge"): JSONObject? =
        reply(post(methodName, options, pluginId), timeoutMs)

    /**
     * Posts dispatch calls one after another, as a page may without waiting, and lets the plugin
     * thread take them all before the main thread runs what they posted; answers their replies.
     */
    fun callTogether(vararg calls: Pair<String, JSONObject>): List<JSONObject?> {
        val callbackIds = calls.map { (method, params) -> post("dispatch", dispatchOptions(method, params)) }
        val taken = CountDownLatch(1)
        activity.bridge.execute { taken.countDown() }
        taken.await()
        return callbackIds.map { reply(it, 10_000) }
    }

    private fun post(methodName: String, options: JSONObject, pluginId: String = "NativeBridge"): String {
        val callbackId = "cb${++seq}"
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return callbackId
    }

    private fun reply(callbackId: String, timeoutMs: Long): JSONObject? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            settle()
            replies.remove(callbackId)?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    private val replies = mutableMapOf<String, JSONObject>()

    /** Runs what is due on the main looper and reports what the app did since the last look. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val frame = ShadowChoreographer.getNextVsyncTimeNanos()
        if (frame > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(frame - SystemClock.uptimeNanos()))
        val scripts = synchronized(RecordingWebView.scripts) { RecordingWebView.scripts.drop(seenScripts) }
        seenScripts += scripts.size
        var hideSplash = false
        for (script in scripts) {
            if (script.startsWith("window.Capacitor.fromNative(")) {
                val result = JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
                val data = result.optJSONObject("data") ?: JSONObject().put("error", result.opt("error"))
                replies[result.getString("callbackId")] = data
                out("reply ${result.optString("methodName")} $data")
            } else if (script.contains("window.NativeBridge._handleEvent(")) {
                val event = JSONObject(script.substringAfter("{window.NativeBridge._handleEvent(").removeSuffix(");}"))
                events.add(event)
                out("event $event")
            } else if (script.contains("window.Capacitor.Plugins.SplashScreen.hide()")) {
                hideSplash = true
            }
        }
        // What the page's Capacitor runtime does with it: a call to the plugin, posted as the page
        // posts one, and finished before the step ends.
        if (hideSplash) plugin("hide", JSONObject(), pluginId = "SplashScreen")
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = shadowApp.getNextStartedActivity() ?: break
            startedActivities.add(started)
            out("activity ${describe(started)}")
        }
        while (true) {
            val started = shadowApp.getNextStartedService() ?: break
            out("service start ${describe(started)}")
            runService(started)
        }
        while (true) {
            val stopped = shadowApp.getNextStoppedService() ?: break
            out("service stop ${stopped.component?.className}")
            services.remove(stopped.component?.className)?.destroy()
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (notification in shadowOf(manager).allNotifications) {
            val text = describe(notification).toString()
            if (seenNotifications.add(text)) out("notification $text")
        }
    }

    /** The OS's part: a started service is created and handed its start command. */
    private fun runService(intent: Intent) {
        val name = intent.component?.className ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Service>
        val running = services[name]
        if (running == null) {
            services[name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
        } else {
            running.withIntent(intent).startCommand(0, services.size + 1)
        }
    }

    /** Lets [ms] milliseconds pass, on the main looper's clock and for the worker threads. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    /** Grants or denies the permissions of the last prompt. */
    fun answerPermission(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission was requested")
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The prompt answers as the system's does: through its activity result, which takes it off
        // the activities awaiting a result and lets the activity ask again.
        val prompt = shadowOf(activity).getNextStartedActivityForResult() ?: error("no permission prompt is shown")
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result }))
        settle()
    }

    /** Answers the last activity started for a result with [resultCode] and [data]. */
    fun answerActivity(resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).getNextStartedActivityForResult() ?: error("no activity awaits a result")
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        settle()
    }

    /** The activity that waits for a result, without answering it. */
    fun pendingActivity(): Intent? = shadowOf(activity).peekNextStartedActivityForResult()?.intent

    /** Delivers a new intent to the running MainActivity. */
    fun deliver(intent: Intent) {
        controller.newIntent(intent)
        settle()
    }

    /** Makes the WebView report a page started, finished, or failed to load, to the app's client. */
    fun page(event: String, url: String = "https://localhost/", message: String = "net::ERR_CONNECTION_REFUSED") {
        val client = shadowOf(webView).webViewClient as BridgeWebViewClient
        when (event) {
            "started" -> client.onPageStarted(webView, url, null)
            "finished" -> client.onPageFinished(webView, url)
            "error" -> client.onReceivedError(webView, request(url), object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
                override fun getDescription(): CharSequence = message
            })
        }
        settle()
    }

    /** Hands the WebView client a resource request; answers its status, MIME type and body. */
    fun resource(url: String): JSONObject {
        val client = shadowOf(webView).webViewClient as BridgeWebViewClient
        val response = client.shouldInterceptRequest(webView, request(url))
            ?: return JSONObject().put("served", false)
        return JSONObject().put("served", true).put("mimeType", response.mimeType)
            .put("body", response.data?.readBytes()?.toString(Charsets.UTF_8))
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Saves a PNG of [target]'s window. */
    fun screenshot(file: File, target: Activity = activity) {
        val view = target.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("screenshot ${file.path} ${bitmap.width}x${bitmap.height}")
    }

    fun stop() {
        services.values.forEach { it.destroy() }
        controller.pause().stop().destroy()
    }

    companion object {
        /** An intent as one line: action, data, component and extras. */
        fun describe(intent: Intent): JSONObject = JSONObject().apply {
            intent.action?.let { put("action", it) }
            intent.data?.let { put("data", it.toString()) }
            intent.type?.let { put("type", it) }
            intent.component?.let { put("component", it.className) }
            val extras = JSONObject()
            intent.extras?.keySet()?.forEach { key ->
                val value = intent.extras?.get(key)
                extras.put(key, if (value is Intent) describe(value) else value.toString())
            }
            if (extras.length() > 0) put("extras", extras)
        }

        fun describe(notification: Notification): JSONObject = JSONObject().apply {
            put("channel", notification.channelId)
            put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
            put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
            put("actions", JSONArray((notification.actions ?: emptyArray()).map { it.title.toString() }))
        }
    }
}
