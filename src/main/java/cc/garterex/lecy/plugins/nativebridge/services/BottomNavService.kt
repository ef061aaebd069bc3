/*
 * Drives a native bottom navigation bar from bridge calls and reports tab taps back as events.
 * configure checks the tab count on the calling thread and stores the parsed tabs. On the main
 * looper it then rebuilds the menu, selects the first tab, applies colors, attaches the listener
 * and shows the bar. setActiveTab, show, hide and setBadge are refused until configure has
 * finished, and they post their view work through the same handler. The tabs list ties everything
 * together, because a tab's list index plus MENU_ID_OFFSET is its menu item id. Icons are fetched
 * on background threads and set on the main thread when they are ready.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import cc.garterex.lecy.plugins.nativebridge.NativeBridgePlugin
import com.caverock.androidsvg.SVG
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class BottomNavService(private val plugin: NativeBridgePlugin?) {

    companion object {
        /**
         * Menu item ids are the tab index plus this value, so tab 0 gets id 1. The listener
         * subtracts it again to recover the index.
         */
        private const val MENU_ID_OFFSET = 1
    }

    /**
     * Every view change and completion in the public methods runs through this main-looper
     * handler, and icon threads post their drawables here too.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var bottomNav: BottomNavigationView? = null
    /**
     * Parsed tabs in menu order. setActiveTab, setBadge and the listener find tabs here by id or
     * index.
     */
    private var tabs: List<BottomNavTabConfig> = emptyList()
    /**
     * Set only at the end of a successful configure. The other public methods check it before
     * posting anything.
     */
    private var isConfigured = false
    /**
     * Raised around programmatic selectedItemId assignments, so the listener called during that
     * assignment emits no tabChanged event.
     */
    private var isProgrammaticSelect = false

    fun configure(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val tabsJson = params.optJSONArray("tabs")
        // A missing array reports 0 in the message. Six tabs would report "got 6" and leave the
        // current bar untouched.
        if (tabsJson == null || tabsJson.length() < 2 || tabsJson.length() > 5) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS",
                "tabs must have 2-5 items, got ${tabsJson?.length() ?: 0}"))
            return
        }

        // Entries that are not objects or have no iconUrl are dropped, so parsedTabs can be
        // shorter than tabsJson.
        val parsedTabs = parseTabs(tabsJson)
        tabs = parsedTabs

        mainHandler.post {
            val activity = plugin?.activity ?: run {
                completion(BridgeResponse.error(id, "NO_ACTIVITY", "Activity not available"))
                return@post
            }

            // If the overlay helper gives back null, the call ends with INJECT_FAILED and
            // isConfigured keeps its old value.
            bottomNav = BottomNavOverlay.createOrGet(bottomNav, activity)
            val nav = bottomNav ?: run {
                completion(BridgeResponse.error(id, "INJECT_FAILED", "Could not inject bottom nav overlay"))
                return@post
            }

            // Populate menu items. Badges are kept by item id, which the new tabs reuse, so the
            // old tabs' badges go first.
            for (i in 0 until nav.menu.size()) nav.removeBadge(nav.menu.getItem(i).itemId)
            // Badges were removed first because they are keyed by item id. The new items reuse ids
            // 1, 2 and so on.
            nav.menu.clear()
            // 28dp, the same size that decodeSvgOrBitmap renders SVGs at. At density 3.0 this is
            // 84 px.
            nav.itemIconSize = (28 * activity.resources.displayMetrics.density).toInt()
            populateMenuItems(nav, parsedTabs, activity)

            // Select active tab
            val activeTabId = params.optString("activeTab", "")
            // A blank activeTab falls back to the first parsed tab. An id that matches no tab
            // leaves nothing selected.
            selectInitialTab(nav, parsedTabs, activeTabId)

            // Colors
            applyColors(nav, params)

            // Tab selected listener
            attachTabListener(nav)

            nav.visibility = View.VISIBLE
            isConfigured = true

            // Passing true says the bar is visible, the same flag that show uses. hide passes
            // false.
            BottomNavOverlay.updateSafeArea(bottomNav, plugin?.bridge?.webView, true)

            val data = JSONObject()
            data.put("success", true)
            completion(BridgeResponse.success(id, data))
        }
    }

    // MARK: - Set Active Tab

    fun setActiveTab(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        if (!isConfigured) {
            completion(BridgeResponse.error(id, "NOT_CONFIGURED", "Call bottomNav.configure() first"))
            return
        }

        val targetTabId = params.optString("id", "")
        if (targetTabId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing id"))
            return
        }

        mainHandler.post {
            // An unknown id changes nothing but still reports success.
            val index = tabs.indexOfFirst { it.id == targetTabId }
            if (index >= 0) {
                isProgrammaticSelect = true
                // The flag is set around this line so that the listener does not echo the
                // selection back as a tabChanged event.
                bottomNav?.selectedItemId = index + MENU_ID_OFFSET
                isProgrammaticSelect = false
            }

            val data = JSONObject()
            data.put("success", true)
            completion(BridgeResponse.success(id, data))
        }
    }

    // MARK: - Show / Hide

    fun show(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        if (!isConfigured) {
            completion(BridgeResponse.error(id, "NOT_CONFIGURED", "Call bottomNav.configure() first"))
            return
        }

        mainHandler.post {
            bottomNav?.visibility = View.VISIBLE
            BottomNavOverlay.updateSafeArea(bottomNav, plugin?.bridge?.webView, true)
            val data = JSONObject()
            data.put("success", true)
            completion(BridgeResponse.success(id, data))
        }
    }

    fun hide(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        if (!isConfigured) {
            completion(BridgeResponse.error(id, "NOT_CONFIGURED", "Call bottomNav.configure() first"))
            return
        }

        mainHandler.post {
            bottomNav?.visibility = View.GONE
            // Passing false matches the bar being gone, the counterpart of the true passed by
            // configure and show.
            BottomNavOverlay.updateSafeArea(bottomNav, plugin?.bridge?.webView, false)
            val data = JSONObject()
            data.put("success", true)
            completion(BridgeResponse.success(id, data))
        }
    }

    // MARK: - Badge

    fun setBadge(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        if (!isConfigured) {
            completion(BridgeResponse.error(id, "NOT_CONFIGURED", "Call bottomNav.configure() first"))
            return
        }

        val targetTabId = params.optString("id", "")
        if (targetTabId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing id"))
            return
        }

        // A missing or zero count makes applyBadge remove the tab's badge.
        val badgeCount = params.optInt("count", 0)

        mainHandler.post {
            // An unknown tab id or a missing nav still completes with success, and no badge
            // changes.
            val index = tabs.indexOfFirst { it.id == targetTabId }.takeIf { it >= 0 }
            if (index != null) {
                val nav = bottomNav ?: run {
                    val data = JSONObject()
                    data.put("success", true)
                    completion(BridgeResponse.success(id, data))
                    return@post
                }
                applyBadge(nav, index, badgeCount)
            }

            val data = JSONObject()
            data.put("success", true)
            completion(BridgeResponse.success(id, data))
        }
    }

    // MARK: - Private Helpers

    private fun parseTabs(tabsJson: JSONArray): List<BottomNavTabConfig> {
        val result = mutableListOf<BottomNavTabConfig>()
        for (i in 0 until tabsJson.length()) {
            val tab = tabsJson.optJSONObject(i) ?: continue
            val iconUrl = tab.optString("iconUrl", "")
            if (iconUrl.isBlank()) continue
            result.add(
                BottomNavTabConfig(
                    id = tab.optString("id", ""),
                    label = tab.optString("label", ""),
                    iconUrl = iconUrl
                )
            )
        }
        return result
    }

    private fun populateMenuItems(nav: BottomNavigationView, tabs: List<BottomNavTabConfig>, activity: Activity) {
        for ((index, tab) in tabs.withIndex()) {
            // Arguments are group 0, item id index + MENU_ID_OFFSET, and order index, so the menu
            // order follows the tabs list.
            val menuItem = nav.menu.add(0, index + MENU_ID_OFFSET, index, tab.label)
            // Load SVG or bitmap icon asynchronously
            Thread {
                try {
                    val bytes = loadIconBytes(tab.iconUrl, activity)
                    val drawable = decodeSvgOrBitmap(bytes, activity)
                    if (drawable != null) {
                        mainHandler.post {
                            menuItem.icon = drawable
                        }
                    }
                } catch (e: Exception) {
                    Log.w("BottomNav", "SVG icon load failed", e)
                }
            }.start()
        }
    }

    private fun selectInitialTab(nav: BottomNavigationView, tabs: List<BottomNavTabConfig>, activeTabId: String) {
        // A blank activeTabId means the first tab. An empty list yields "", which matches nothing,
        // so the method returns without selecting.
        val targetId = activeTabId.ifBlank { tabs.firstOrNull()?.id ?: "" }
        val index = tabs.indexOfFirst { it.id == targetId }.takeIf { it >= 0 } ?: return
        isProgrammaticSelect = true
        nav.selectedItemId = index + MENU_ID_OFFSET
        isProgrammaticSelect = false
    }

    private fun applyColors(nav: BottomNavigationView, params: JSONObject) {
        val bgHex = params.optString("backgroundColor", "")
        val activeHex = params.optString("activeColor", "")
        val inactiveHex = params.optString("inactiveColor", "")
        // The alpha is used only when backgroundColor is given. It defaults to 0.8.
        val bgAlpha = params.optDouble("backgroundAlpha", 0.8)

        if (bgHex.isNotBlank()) {
            // An unparsable backgroundColor is swallowed and the existing background is kept.
            try {
                val color = Color.parseColor(bgHex)
                // Values outside 0..1 are clamped. For example, 0.8 * 255 = 204.0, which truncates
                // to alpha 204.
                val alpha = (bgAlpha.coerceIn(0.0, 1.0) * 255).toInt()
                val value = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
                val density = nav.context.resources.displayMetrics.density
                val bg = GradientDrawable().apply {
                    setColor(value)
                    // A radius far larger than the bar's height rounds both ends fully into a pill
                    // shape.
                    cornerRadius = 999 * density
                }
                nav.background = bg
            } catch (_: Exception) {}
        }

        // If either hex fails to parse, neither tint is applied. A blank hex uses white for active
        // or gray for inactive.
        try {
            val activeColor = if (activeHex.isNotBlank()) Color.parseColor(activeHex) else Color.WHITE
            val inactiveColor = if (inactiveHex.isNotBlank()) Color.parseColor(inactiveHex) else Color.GRAY
            // Order matters here. The checked state must come first, because the empty state set
            // matches every state.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )
            val iconColors = ColorStateList(states, intArrayOf(activeColor, inactiveColor))
            val textColors = ColorStateList(states, intArrayOf(activeColor, inactiveColor))
            nav.itemIconTintList = iconColors
            nav.itemTextColor = textColors
        } catch (_: Exception) {}
    }

    private fun attachTabListener(nav: BottomNavigationView) {
        // Returning true lets every selection, programmatic or not, show as checked.
        nav.setOnItemSelectedListener { item ->
            if (!isProgrammaticSelect) {
                val tabIndex = item.itemId - MENU_ID_OFFSET
                // Guards against item ids that have no tab in the current list.
                if (tabIndex < tabs.size) {
                    val tab = tabs[tabIndex]
                    val data = JSONObject()
                    data.put("id", tab.id)
                    data.put("index", tabIndex)
                    plugin?.emitBridgeEvent("bottomNav.tabChanged", data)
                }
            }
            true
        }
    }

    private fun applyBadge(nav: BottomNavigationView, index: Int, count: Int) {
        val itemId = index + MENU_ID_OFFSET
        try {
            // A positive count shows the number. Zero or a negative count hides, clears and
            // removes any existing badge.
            if (count > 0) {
                val badge = nav.getOrCreateBadge(itemId)
                badge.isVisible = true
                badge.number = count
            } else {
                val badge = nav.getBadge(itemId)
                if (badge != null) {
                    badge.isVisible = false
                    badge.clearNumber()
                    nav.removeBadge(itemId)
                }
            }
        } catch (e: Exception) {
            Log.e("BottomNav", "setBadge failed", e)
        }
    }

    // MARK: - URI → Bytes

    private fun loadIconBytes(urlStr: String, activity: Activity): ByteArray {
        // The header is the text between "data:" and the first comma. For
        // "data:image/png;base64,AAAA" the header is "image/png;base64", and the payload is
        // Base64-decoded.
        if (urlStr.startsWith("data:")) {
            val commaIdx = urlStr.indexOf(',')
            if (commaIdx < 0) throw IllegalArgumentException("Invalid data URI")
            val header = urlStr.substring(5, commaIdx)
            val data = urlStr.substring(commaIdx + 1)
            return if (header.contains("base64")) {
                Base64.decode(data, Base64.DEFAULT)
            } else {
                // Without "base64" in the header, the payload is percent-decoded and then turned
                // into UTF-8 bytes.
                URLDecoder.decode(data, "UTF-8").toByteArray()
            }
        }
        val uri = URI(urlStr)
        if (uri.host == "localhost") {
            val path = uri.path.trimStart('/')
            return activity.assets.open("public/$path").use { it.readBytes() }
        }
        // Any other URL is read over the network. This runs on the icon thread, so any exception
        // ends up in that thread's log call.
        return URL(urlStr).readBytes()
    }

    private fun decodeSvgOrBitmap(bytes: ByteArray, activity: Activity): BitmapDrawable? {
        // Only the first 256 bytes are decoded, after trimming leading whitespace, to sniff the
        // format.
        val prefix = String(bytes, 0, minOf(bytes.size, 256), Charsets.UTF_8).trimStart()
        // Any input starting with an XML declaration takes the SVG path, and a parse failure there
        // throws to the caller's catch.
        val isSvg = prefix.startsWith("<svg") || prefix.startsWith("<?xml")
        if (isSvg) {
            val svg = SVG.getFromInputStream(ByteArrayInputStream(bytes))
            val density = activity.resources.displayMetrics.density
            val sizePx = (28 * density).toInt()
            // Forcing the document size makes the SVG render at 28dp square, the size the bar uses
            // for its icons.
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            svg.renderToCanvas(canvas)
            return BitmapDrawable(activity.resources, bitmap)
        }
        // PNG/other bitmap
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return BitmapDrawable(activity.resources, bitmap)
    }
}
