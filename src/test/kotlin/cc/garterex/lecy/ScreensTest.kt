/*
 * Checks the page's screen and system calls: storage, device info, settings, wake lock, browser
 * links, sharing, the content screen and the bottom navigation bar. Each call goes through a
 * started LecyHost and is answered at once; ok asserts the reply's ok flag and returns its result,
 * while code returns the error code. What the activity shows is read back through host.state,
 * content and tap as JSON snapshots.
 */
package cc.garterex.lecy

import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import androidx.core.graphics.ColorUtils
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.content
import cc.garterex.lecy.console.recreate
import cc.garterex.lecy.console.state
import cc.garterex.lecy.console.tap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val host = LecyHost().start()

    private fun ok(method: String, params: JSONObject = JSONObject()): JSONObject =
        host.call(method, params)!!.also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

    private fun code(method: String, params: JSONObject = JSONObject()): String =
        host.call(method, params)!!.getJSONObject("error").getString("code")

    /**
     * Values are put as given, so a number stays a number in the request.
     */
    private fun params(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun storageKeepsValuesAcrossRecreationUntilRemovedOrCleared() {
        ok("storage.set", params("key" to "greeting", "value" to "hello"))
        ok("storage.set", params("key" to "n", "value" to 42))
        // Storage values survive the activity being recreated.
        host.recreate()
        assertEquals("hello", ok("storage.get", params("key" to "greeting")).getString("value"))
        // The number 42 was stored but is read back as the string "42".
        assertEquals("42", ok("storage.get", params("key" to "n")).getString("value"))
        ok("storage.remove", params("key" to "greeting"))
        // A removed key reads back as JSON null, not as an error.
        assertTrue(ok("storage.get", params("key" to "greeting")).isNull("value"))
        ok("storage.clear")
        assertTrue(ok("storage.get", params("key" to "n")).isNull("value"))
        // A key of only a space is refused by all three calls; get and remove ignore the extra
        // value.
        for (method in listOf("storage.get", "storage.set", "storage.remove")) {
            assertEquals("INVALID_PARAMS", code(method, params("key" to " ", "value" to "x")))
        }
    }

    @Test
    fun deviceInfoReportsDeviceAndAppAndSettingsOpenTheAppPage() {
        val info = ok("getDeviceInfo")
        // The five fields, joined by spaces in this fixed order, are compared with one string.
        assertEquals("android 15 robolectric 1.0.0 cc.garterex.lecy", listOf("platform", "osVersion", "model", "appVersion", "appId")
            .joinToString(" ") { info.getString(it) })
        ok("openSettings")
        // The settings call starts the app details screen for this package.
        val settings = host.startedActivities.last()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:cc.garterex.lecy", settings.dataString)
    }

    @Test
    fun wakeLockSetsAndClearsKeepScreenOn() {
        assertTrue(ok("wakelock.enable").getBoolean("enabled"))
        // The state snapshot reflects the window's keep-screen-on flag.
        assertTrue(host.state().getBoolean("keepScreenOn"))
        assertFalse(ok("wakelock.disable").getBoolean("enabled"))
        assertFalse(host.state().getBoolean("keepScreenOn"))
    }

    @Test
    fun browserLinksAndShareStartTheirActivities() {
        // Makes the call and returns the intent it started.
        val started = { method: String, url: String -> ok(method, params("url" to url)); host.startedActivities.last() }
        val tab = started("openInAppUrl", "https://example.com/a")
        assertEquals("https://example.com/a", tab.dataString)
        // The custom tabs session extra shows the link opened as a custom tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        // Both calls start a plain view intent in a new task and refuse a blank URL.
        for (method in listOf("openInAppWebview", "openExternalUrl")) {
            val view = started(method, "mailto:a@example.com")
            assertEquals("${Intent.ACTION_VIEW} mailto:a@example.com", "${view.action} ${view.dataString}")
            assertTrue(view.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            assertEquals("INVALID_PARAMS", code(method, params("url" to " ")))
        }
        assertEquals("INVALID_PARAMS", code("openInAppUrl"))
        // No app for the link.
        shadowOf(host.app as android.app.Application).checkActivities(true)
        assertEquals("NOT_AVAILABLE", code("openExternalUrl", params("url" to "nosuchscheme:x")))
        shadowOf(host.app as android.app.Application).checkActivities(false)

        // Text and URL are joined by a newline into the send intent that a chooser wraps.
        ok("share", params("text" to "Look", "url" to "https://example.com/c"))
        val chooser = host.startedActivities.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Look\nhttps://example.com/c", send.getStringExtra(Intent.EXTRA_TEXT))
        // Blank text with an empty URL gives BAD_REQUEST, not INVALID_PARAMS.
        assertEquals("BAD_REQUEST", code("share", params("text" to " ", "url" to "")))
    }

    @Test
    fun contentScreenOpensWithTitleAndTransitionAndBackWalksItsHistory() {
        ok("openContentScreen", params("url" to "https://example.com/1", "title" to "Terms", "showAppBar" to true))
        val screen = host.content("open")
        assertEquals("Terms true", "${screen.getString("title")} ${screen.getBoolean("appBar")}")
        // JSONArray escapes slashes, so they are unescaped before comparing.
        assertEquals("[\"cc.garterex.lecy:anim/slide_in_right\",\"cc.garterex.lecy:anim/slide_out_left\"]",
            screen.getJSONArray("transition").toString().replace("\\/", "/"))
        // The title reads on the light bar.
        assertTrue(ColorUtils.calculateContrast(Color.parseColor(screen.getString("titleColor")),
            Color.parseColor("#FDF8F0")) > 4.5)
        // The link adds a history entry: the first back returns to the first page and the second
        // back finishes the screen.
        host.content("link", "https://example.com/2")
        assertEquals("https://example.com/1", host.content("back").getString("url"))
        assertTrue(host.content("back").getBoolean("finished"))

        // Without a title or showAppBar the screen has no app bar, and the fade transition uses
        // the platform fade animations, seen when closing.
        ok("openContentScreen", params("url" to "https://example.com/help", "transition" to "fade"))
        val floating = host.content("open")
        assertEquals("https://example.com/help false", "${floating.getString("url")} ${floating.getBoolean("appBar")}")
        assertEquals(JSONArray(listOf("android:anim/fade_in", "android:anim/fade_out")).toString(),
            host.content("close").getJSONArray("transition").toString())
        // A title without a URL is refused.
        assertEquals("INVALID_PARAMS", code("openContentScreen", params("title" to "x")))
    }

    @Test
    fun bottomNavShowsTabsWithIconsAndBadgesAndEmitsTaps() {
        // Before configure, both show and setBadge answer NOT_CONFIGURED.
        assertEquals("NOT_CONFIGURED", code("bottomNav.show"))
        assertEquals("NOT_CONFIGURED", code("bottomNav.setBadge", params("id" to "me", "count" to 1)))
        // One circle drawn three ways: a URL-encoded SVG, a base64 SVG and a base64 PNG, each as a
        // data URL.
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\"><circle cx=\"12\" cy=\"12\" r=\"9\"/></svg>"
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAADklEQVR4nGP4DwUMMAYAj4IP8TylVlEAAAAASUVORK5CYII="
        val tab = { id: String, icon: String -> params("id" to id, "label" to id.uppercase(), "iconUrl" to icon) }
        val tabs = JSONArray(listOf(tab("home", "data:image/svg+xml;utf8," + java.net.URLEncoder.encode(svg, "UTF-8")),
            tab("trips", "data:image/svg+xml;base64," + android.util.Base64.encodeToString(svg.toByteArray(), 0)),
            tab("me", "data:image/png;base64,$png")))
        // An iconUrl that is bare PNG text, not a data URL, is refused.
        assertEquals("INVALID_PARAMS", code("bottomNav.configure", params("tabs" to JSONArray(listOf(tab("a", png))))))
        host.plugin("registerEvent", params("eventType" to "bottomNav.tabChanged"))
        // activeTab trips selects the second item, checked below.
        ok("bottomNav.configure", params("tabs" to tabs, "activeTab" to "trips"))
        val bar = { host.state().getJSONArray("bottomNav") }
        // Icons load after configure, so this waits up to 100 passes of 50 ms for all three.
        for (i in 0 until 100) if ((0 until 3).all { bar().getJSONObject(it).getBoolean("icon") }) break else host.pass(50)
        assertEquals("HOME TRIPS ME", (0 until 3).joinToString(" ") { bar().getJSONObject(it).getString("title") })
        assertTrue((0 until 3).all { bar().getJSONObject(it).getBoolean("icon") })
        assertTrue(bar().getJSONObject(1).getBoolean("checked"))
        // While the bar shows, the page's bottom safe area is its height in pixels and must not be
        // zero.
        val barHeight = host.state().getJSONObject("web").getString("safeAreaBottom")
        assertTrue(barHeight, barHeight.matches(Regex("[1-9][0-9]*px")))

        ok("bottomNav.setBadge", params("id" to "me", "count" to 12))
        assertEquals(12, bar().getJSONObject(2).getInt("badge"))
        // A count of 0 removes the badge instead of showing zero.
        ok("bottomNav.setBadge", params("id" to "me", "count" to 0))
        assertFalse(bar().getJSONObject(2).has("badge"))

        // Tapping the item titled HOME emits its id and index 0.
        host.tap("HOME")
        assertEquals("home 0", host.events.last().getJSONObject("data").let { "${it.getString("id")} ${it.getInt("index")}" })
        // Selecting a tab from the page emits nothing.
        ok("bottomNav.setActiveTab", params("id" to "me"))
        assertTrue(bar().getJSONObject(2).getBoolean("checked"))
        // Only the tap emitted tabChanged.
        assertEquals(1, host.events.count { it.getString("event") == "bottomNav.tabChanged" })
        assertEquals("INVALID_PARAMS", code("bottomNav.setActiveTab"))

        // Hiding drops the bar from the state and sets the safe area to 0px; showing restores the
        // same height.
        ok("bottomNav.hide")
        assertFalse(host.state().has("bottomNav"))
        assertEquals("0px", host.state().getJSONObject("web").getString("safeAreaBottom"))
        ok("bottomNav.show")
        assertEquals(barHeight, host.state().getJSONObject("web").getString("safeAreaBottom"))

        // New tabs reuse the item ids; the old tabs' badges don't pass to them.
        ok("bottomNav.setBadge", params("id" to "home", "count" to 12))
        ok("bottomNav.configure", params("tabs" to JSONArray(listOf(tab("feed", png), tab("settings", png)))))
        assertEquals("FEED SETTINGS", (0 until 2).joinToString(" ") { bar().getJSONObject(it).getString("title") })
        assertFalse((0 until 2).any { bar().getJSONObject(it).has("badge") })
    }
}
