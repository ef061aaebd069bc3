/*
 * Robolectric tests that drive the app shell through a LecyHost harness. Each test sends bridge
 * calls as JSON, feeds page-load states, intents and permission answers, and checks three things:
 * the replies, the events the host records, and the state snapshot it reports. The private helpers
 * wrap host.call so a test can assert an ok result or an error code in one line. Launch-data tests
 * call app.consumeLaunchData at the start and at the end, so items queued by other steps never
 * reach their assertions.
 */
package cc.garterex.lecy

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.launch
import cc.garterex.lecy.console.recreate
import cc.garterex.lecy.console.state
import cc.garterex.lecy.console.tap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {

    /**
     * Every line the host writes through its callback. The permission test reads replies to held
     * calls back from here by their "reply dispatch " prefix.
     */
    private val out = mutableListOf<String>()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own started host and
     * its own output list.
     */
    private val host = LecyHost { out.add(it) }.start()

    /**
     * A reply with ok false fails the test, and the whole reply becomes the failure message.
     * Otherwise only the result object is returned. The !! fails when the call produced no reply
     * at all.
     */
    private fun ok(method: String, params: JSONObject = JSONObject()): JSONObject =
        host.call(method, params)!!.also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

    /**
     * Only for calls expected to fail: a successful reply has no error object, so getJSONObject
     * throws.
     */
    private fun code(method: String?, params: JSONObject = JSONObject()): String =
        host.call(method, params)!!.getJSONObject("error").getString("code")

    /**
     * The overlay is a direct child of the activity's content view; single() fails when there are
     * none or several.
     */
    private fun overlay() = host.activity.findViewById<ViewGroup>(android.R.id.content)
        .let { content -> (0 until content.childCount).map { content.getChildAt(it) } }.filterIsInstance<ErrorOverlayView>().single()

    /**
     * The visible texts as a JSON string, so a test can search it or compare it with "[]" when
     * nothing is shown.
     */
    private fun texts() = host.state().getJSONArray("texts").toString()

    /**
     * The explicit class makes the VIEW intent reach MainActivity itself, whatever app would
     * otherwise handle the URL.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(host.app, MainActivity::class.java)

    /**
     * Reads the launch queue without emptying it; only app.consumeLaunchData empties it.
     */
    private fun items() = ok("app.getLaunchData").getJSONArray("items")

    /**
     * Counts over the whole test, so assertions compare against running totals, not deltas.
     */
    private fun newIntents() = host.events.count { it.getString("event") == "app.newIntent" }

    @Test
    fun errorScreenShowsOverAFailedPageRetriesAndHidesWhenThePageLoads() {
        // The overlay is fetched before any failure, so the same view is later checked for VISIBLE
        // and GONE.
        val overlay = overlay()
        host.page("started")
        host.page("error", message = "net::ERR_NAME_NOT_RESOLVED")
        // The finish that follows the error keeps the overlay visible. Only a start and finish
        // without an error hides it, as the end of this test shows.
        host.page("finished")
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(texts(), texts().contains("net::ERR_NAME_NOT_RESOLVED"))
        // The failed page hides no splash: past the launch duration the error screen is drawn.
        host.pass(500)
        assertFalse(host.state().getBoolean("splash"))
        // White text on a dark background.
        assertTrue(ColorUtils.calculateContrast(Color.WHITE, (overlay.background as ColorDrawable).color) > 7)

        // The store link starts an activity whose data is the store URL, read from the last
        // started activity.
        host.tap("Visit Store \u2192")
        assertEquals("https://play.google.com/store/apps/details?id=cc.garterex.lecy", host.startedActivities.last().dataString)
        // No app for the store link: the error screen stays.
        shadowOf(host.app as android.app.Application).checkActivities(true)
        // With checkActivities(true), Robolectric fails a start whose intent no activity resolves.
        // This second tap therefore takes the no-store-app path, and the overlay must stay up.
        host.tap("Visit Store \u2192")
        // Switched off again so later activity starts in this test are not checked.
        shadowOf(host.app as android.app.Application).checkActivities(false)
        assertEquals(View.VISIBLE, overlay.visibility)
        // The load count before the retry, so the retry can be shown to add exactly one load.
        val loads = host.state().getJSONObject("web").getInt("loads")
        host.tap("Try Again")
        // While the retry runs, the button shows as disabled and one spinner is up.
        assertTrue(texts().contains("Try Again (disabled)"))
        assertEquals(1, host.state().getInt("spinners"))
        assertEquals(loads + 1, host.state().getJSONObject("web").getInt("loads"))

        host.page("started")
        host.page("finished")
        // A clean start and finish hides the overlay and clears every text.
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("[]", texts())
    }

    @Test
    fun errorScreenRules() {
        // A failed sub-resource leaves the page as it is.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://localhost/missing.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The WebView client's error callback is called directly, with a null error. settle lets
        // posted work run before the texts are read, so an empty list means nothing was shown.
        shadowOf(host.webView).webViewClient.onReceivedError(host.webView, request, null)
        host.settle()
        assertEquals("[]", texts())
        // An error without text shows no message line; without a store URL there is no store link.
        host.page("error", message = "")
        // Blanking storeUrl on the live overlay drops the store link, leaving the title, the
        // heading and Try Again.
        overlay().storeUrl = ""
        assertEquals("[\"Lecy\",\"Something went wrong\",\"Try Again\"]", texts())
    }

    @Test
    fun launchDataQueuesLinksCallsAndTapsUntilConsumed() {
        // Empties whatever the launch itself queued, so item 0 below is this test's link.
        ok("app.consumeLaunchData")
        // A custom-scheme link is queued; an https link is not, as launchDataRules shows.
        host.launch(link("travelnote://trip/7"))
        assertEquals("travelnote://trip/7", items().getJSONObject(0).getString("url"))
        ok("app.consumeLaunchData")
        assertEquals(0, items().length())
        // Recreated from its saved state, the activity does not queue its handled intent again.
        host.recreate()
        // The queue was consumed before the recreate, so this shows the restored activity adds
        // nothing.
        assertEquals(0, items().length())

        // Once app.newIntent is registered, the call intent both emits the event and is queued, as
        // the next two assertions show.
        host.plugin("registerEvent", JSONObject().put("eventType", "app.newIntent"))
        host.deliver(Intent("cc.garterex.lecy.CALL_ANSWER").putExtra("call_id", "c1").putExtra("caller_name", "Ann")
            .putExtra("hasVideo", true).putExtra("service", "agora"))
        assertEquals(1, newIntents())
        val call = items().getJSONObject(0)
        // Four fields joined into one string so a single assertion checks them all; getString
        // turns hasVideo into "true".
        assertEquals("call.answered Ann true agora", listOf("type", "callerName", "hasVideo", "service").joinToString(" ") { call.getString(it) })
        ok("app.consumeLaunchData")
        // The same recreate check after a call item is consumed.
        host.recreate()
        assertEquals(0, items().length())
    }

    @Test
    fun launchDataRules() {
        ok("app.consumeLaunchData")
        host.plugin("registerEvent", JSONObject().put("eventType", "app.newIntent"))
        // Neither a blank call id nor a web link is launch data.
        host.deliver(Intent(Intent.ACTION_MAIN).putExtra("call_id", " "))
        // Together with the blank call id above, neither intent adds an item or an app.newIntent
        // event.
        host.deliver(link("https://example.com/trip"))
        assertEquals(0, items().length())
        assertEquals(0, newIntents())

        // Explicit notification fields win over FCM's; an FCM message id alone marks a tap.
        val tap = Intent(Intent.ACTION_MAIN).putExtra("push_notification_tap", true)
            .putExtra("push_notification_title", "T").putExtra("gcm.notification.title", "G")
        // A copy is delivered so the original tap intent can be delivered again, unchanged, below.
        host.deliver(Intent(tap))
        // This intent has no explicit tap flag: the FCM message id marks it as a tap, and the FCM
        // body is used.
        host.deliver(Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1").putExtra("gcm.notification.body", "B"))
        // Items stay in delivery order: item 0 takes the explicit title over the FCM title, and
        // item 1 carries the FCM body.
        assertEquals("T", items().getJSONObject(0).getString("title"))
        assertEquals("B", items().getJSONObject(1).getString("body"))
        ok("app.consumeLaunchData")
        // Once the page listens for taps, a tap reaches it once: as the event, not queued.
        host.plugin("registerEvent", JSONObject().put("eventType", "push.notificationTapped"))
        // The count before the tap, so the tap can be shown to add no app.newIntent event.
        val intents = newIntents()
        host.deliver(tap)
        assertEquals(listOf("T"), host.events.filter { it.getString("event") == "push.notificationTapped" }
            .map { it.getJSONObject("data").getString("title") })
        assertEquals(0, items().length())
        assertEquals(intents, newIntents())

        // A decline cancels the ringing notification; a launch while one still rings queues that call.
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An incoming-call style notification whose extras carry call_id and caller_name.
        val ringing = { callId: String ->
            Notification.Builder(host.app, "calls").setSmallIcon(android.R.drawable.sym_call_incoming)
                .setExtras(Bundle().apply { putString("call_id", callId); putString("caller_name", "Bo") }).build()
        }
        // Posted under the incoming_call tag with the call id's hashCode as its id; the decline
        // that follows is checked to leave no active notification.
        manager.notify("incoming_call", "c9".hashCode(), ringing("c9"))
        host.deliver(Intent("cc.garterex.lecy.CALL_DECLINE").putExtra("call_id", "c9"))
        assertEquals(0, manager.activeNotifications.size)
        assertEquals("call.declined", items().getJSONObject(0).getString("type"))
        ok("app.consumeLaunchData")
        manager.notify("incoming_call", "c10".hashCode(), ringing("c10"))
        // A plain MAIN launch while c10's notification still rings queues call.incoming, built
        // from that notification's extras.
        host.deliver(Intent(Intent.ACTION_MAIN))
        val call = items().getJSONObject(0)
        assertEquals("call.incoming c10 Bo", "${call.getString("type")} ${call.getString("callId")} ${call.getString("callerName")}")
        ok("app.consumeLaunchData")
    }

    @Test
    fun eventsAreDeliveredOnlyWhileRegistered() {
        // Calls a plugin route and returns the raw reply, so error replies can be read too.
        val register = { name: String, eventType: String? ->
            host.plugin(name, JSONObject().put("eventType", eventType))!!
        }
        // Delivers one link and checks the running total of app.newIntent events: it grows by one
        // only while registered.
        val expect = { count: Int -> host.deliver(link("travelnote://x")); assertEquals(count, newIntents()) }
        expect(0)
        assertEquals(true, register("registerEvent", "app.newIntent").getBoolean("registered"))
        expect(1)
        register("unregisterEvent", "app.newIntent")
        expect(1)
        // The event.register and event.unregister bridge methods have the same effect as the
        // plugin routes.
        ok("event.register", JSONObject().put("eventType", "app.newIntent"))
        expect(2)
        ok("event.unregister", JSONObject().put("eventType", "app.newIntent"))
        expect(2)
        // A null or an empty event type is rejected with INVALID_EVENT for both routes.
        assertEquals("INVALID_EVENT", register("registerEvent", null).getJSONObject("error").getString("code"))
        assertEquals("INVALID_EVENT", register("unregisterEvent", "").getJSONObject("error").getString("code"))
        // Consumes the links queued by the deliveries above.
        ok("app.consumeLaunchData")
    }

    @Test
    fun permissionRoutesAskRunWhenGrantedAndAnswerDenied() {
        // Permission prompts, counted by the system request-permissions action among started
        // activities.
        val prompts = { host.startedActivities.count { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" } }
        // The newest reply line, parsed. A call held behind a prompt answers here later, not
        // through host.call.
        val lastReply = { JSONObject(out.last { it.startsWith("reply dispatch ") }.removePrefix("reply dispatch ")) }
        // Without the permission, record.start shows a prompt and does not reply within 300 ms, so
        // call returns null.
        assertNull(host.call("record.start", timeoutMs = 300))
        host.answerPermission(false)
        assertEquals("PERMISSION_DENIED", lastReply().getJSONObject("error").getString("code"))

        // Asked again; a result for another request code is not the helper's.
        assertNull(host.call("record.start", timeoutMs = 300))
        // A grant for request code 1 is not the helper's request, so the held call must stay
        // unanswered.
        host.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.settle()
        // The last reply is still the earlier denial, so the stray result answered nothing.
        assertFalse(lastReply().getBoolean("ok"))
        host.answerPermission(true)
        val recordId = lastReply().getJSONObject("result").getString("recordId")
        ok("record.cancel", JSONObject().put("recordId", recordId))
        // One prompt for each held record.start; the recording started after the grant is
        // cancelled by its id.
        assertEquals(2, prompts())
        // Once granted, the route runs without asking.
        ok("record.cancel", JSONObject().put("recordId", ok("record.start").getString("recordId")))
        // After the grant, record.start runs directly and the prompt count stays at two.
        assertEquals(2, prompts())

        // Activity results reach the route that started the activity.
        assertNull(host.call("takePhoto", timeoutMs = 300))
        host.answerPermission(true)
        // Once the permission is granted, takePhoto starts the image-capture activity, which stays
        // pending until answered.
        assertEquals("android.media.action.IMAGE_CAPTURE", host.pendingActivity()!!.action)
        host.answerActivity(Activity.RESULT_CANCELED, null)
        // The cancelled capture still sends a reply to the held call.
        assertTrue(out.last().startsWith("reply dispatch "))
    }

    @Test
    fun systemCallsSetTheWindowAndRestartReloads() {
        val launched = SystemClock.uptimeMillis()
        val window = host.activity.window
        // The launch splash is up at launch and down once the page hides it, well within the
        // launch duration (500 ms) after which the SplashScreen plugin hides it by itself.
        assertTrue(host.state().getBoolean("splash"))
        assertTrue(ok("splash.hide").getBoolean("ok"))
        assertFalse(host.state().getBoolean("splash"))
        // Under 400 ms, below the 500 ms auto-hide, so the splash went down because of splash.hide
        // and not the timer.
        assertTrue(SystemClock.uptimeMillis() - launched < 400)
        ok("app.setOrientation", JSONObject().put("orientation", "landscape"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        // With no orientation given, the activity goes back to portrait.
        ok("app.setOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)

        // Style "dark" turns on the light-status-bar appearance and "light" turns it off, as the
        // next four lines check.
        val lightBar = { WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars }
        ok("statusBar.setStyle", JSONObject().put("style", "dark"))
        assertTrue(lightBar())
        ok("statusBar.setStyle", JSONObject().put("style", "light"))
        assertFalse(lightBar())

        ok("statusBar.setBackgroundColor", JSONObject().put("color", "#112233"))
        assertEquals(Color.parseColor("#112233"), window.statusBarColor)
        // A five-digit color and a missing color both give INVALID_COLOR and leave the earlier
        // color in place.
        assertEquals("INVALID_COLOR", code("statusBar.setBackgroundColor", JSONObject().put("color", "#12345")))
        assertEquals("INVALID_COLOR", code("statusBar.setBackgroundColor"))
        assertEquals(Color.parseColor("#112233"), window.statusBarColor)

        assertTrue(ok("app.restart").getBoolean("ok"))
        // The reload is posted after the reply.
        for (i in 0 until 100) if (host.state().getJSONObject("web").getInt("reloads") > 0) break else host.pass(10)
        // The reload is posted after the reply, so the loop above polls up to 100 times, passing
        // 10 ms each time, until it appears.
        val web = host.state().getJSONObject("web")
        assertEquals(1, web.getInt("reloads"))
        // The restart reloads once and clears the cache.
        assertTrue(web.getBoolean("cacheCleared"))
    }

    @Test
    fun badRequestsAnswerWithTheirErrorCodes() {
        // A null method and a blank method both give INVALID_METHOD; only a non-blank unknown name
        // gives METHOD_NOT_FOUND, with the name in the message.
        assertEquals("INVALID_METHOD", code(null))
        assertEquals("INVALID_METHOD", code(" "))
        val unknown = host.call("no.such.method")!!.getJSONObject("error")
        assertEquals("METHOD_NOT_FOUND Unknown method: no.such.method", "${unknown.getString("code")} ${unknown.getString("message")}")
        // The WebSocket route throws on a URL without a scheme.
        assertEquals("NATIVE_ERROR", code("ws.connect", JSONObject().put("url", "no-scheme")))
    }
}
