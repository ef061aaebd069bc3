package cc.garterex.lecy.console

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import cc.garterex.lecy.MainActivity
import cc.garterex.lecy.plugins.nativebridge.services.ContentScreenActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

// Host actions for the app shell and its screens: cold launches, taps, what the window shows and
// the content screen.

/** Closes MainActivity and opens it again from [intent], as the device does for a link or a tap. */
fun LecyHost.launch(intent: Intent) {
    controller.pause().stop().destroy()
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    settle()
}

/**
 * MainActivity is recreated from its saved state, as after a configuration change. Robolectric's
 * own recreate waits for the new window's first frame, which the launch splash holds back.
 */
fun LecyHost.recreate() {
    val state = Bundle()
    val intent = activity.intent
    controller.pause().stop().saveInstanceState(state).destroy()
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup(state)
    settle()
}

/** Taps the shown view of [target]'s window that carries [text], or its clickable parent (a tab). */
fun LecyHost.tap(text: String, target: Activity = activity) {
    val view = shown(target.window.decorView).firstOrNull { (it as? TextView)?.text?.toString() == text }
        ?: error("nothing shows \"$text\"")
    generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
    settle()
}

/** What MainActivity's window shows: texts and spinners, system bars, the WebView, the bottom bar. */
fun LecyHost.state(): JSONObject {
    val window = activity.window
    val views = shown(window.decorView).toList()
    val web = shadowOf(webView) as RecordingWebView
    val safeArea = synchronized(RecordingWebView.scripts) { RecordingWebView.scripts.toList() }
        .lastOrNull { it.contains("--safe-area-bottom") }?.substringAfter("','")?.substringBefore("'")
    return JSONObject()
        .put("texts", JSONArray(views.filterIsInstance<TextView>().filter { it.text.isNotEmpty() }
            .map { if (it.isEnabled) it.text.toString() else "${it.text} (disabled)" }))
        .put("spinners", views.count { it is ProgressBar })
        .put("orientation", activity.requestedOrientation)
        .put("statusBarColor", String.format("#%08X", window.statusBarColor))
        .put("lightStatusBar", WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars)
        .put("keepScreenOn", window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The launch splash stays on the screen while the app holds its page's drawing.
        .put("splash", activity.findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw())
        .put("web", JSONObject().put("url", web.lastLoadedUrl).put("loads", web.loads)
            .put("reloads", web.reloadInvocations).put("cacheCleared", web.wasClearCacheCalled())
            .put("safeAreaBottom", safeArea))
        .put("bottomNav", views.filterIsInstance<BottomNavigationView>().firstOrNull()?.let { nav ->
            JSONArray((0 until nav.menu.size()).map { i ->
                val item = nav.menu.getItem(i)
                JSONObject().put("title", item.title).put("checked", item.isChecked).put("icon", item.icon != null)
                    .put("badge", nav.getBadge(item.itemId)?.takeIf { it.isVisible }?.number)
            })
        })
}

private var contentScreen: ActivityController<ContentScreenActivity>? = null

/**
 * Plays the content screen: `open` runs the ContentScreenActivity the app started last from its
 * intent, `link` follows a link to [url] in its page, `back` presses back, `close` taps its close
 * button or up arrow. Answers what the screen shows, saving a PNG of it to [file] when given.
 */
fun LecyHost.content(action: String, url: String = "", file: File? = null): JSONObject {
    if (action == "open") {
        val intent = startedActivities.last { it.component?.className == ContentScreenActivity::class.java.name }
        contentScreen = Robolectric.buildActivity(ContentScreenActivity::class.java, intent).setup()
    }
    val screen = contentScreen?.get() ?: error("no content screen is open")
    val page = shown(screen.window.decorView).filterIsInstance<android.webkit.WebView>().first()
    // The WebView keeps each page it shows in its history: the first one and each link followed.
    when (action) {
        "open" -> shadowOf(page).pushEntryToHistory(shadowOf(page).lastLoadedUrl)
        "link" -> shadowOf(page).pushEntryToHistory(url)
        @Suppress("DEPRECATION")
        "back" -> screen.onBackPressed()
        "close" -> shown(screen.window.decorView).filterIsInstance<ImageButton>().first().performClick()
    }
    settle()
    file?.let { screenshot(it, screen) }
    // The transition the caller set when it opened the screen, and the one the screen set on closing.
    val shadow = shadowOf(if (screen.isFinishing) screen else activity)
    val anim = { id: Int -> if (id <= 0) null else app.resources.getResourceName(id) }
    val title = shown(screen.window.decorView).filterIsInstance<TextView>().firstOrNull()
    return JSONObject().put("url", page.url).put("title", title?.text)
        .put("titleColor", title?.let { String.format("#%08X", it.currentTextColor) })
        .put("appBar", screen.supportActionBar != null).put("finished", screen.isFinishing)
        .put("transition", JSONArray(listOfNotNull(anim(shadow.pendingTransitionEnterAnimationResourceId),
            anim(shadow.pendingTransitionExitAnimationResourceId))))
}

private fun shown(view: View): Sequence<View> = when {
    view.visibility != View.VISIBLE -> emptySequence()
    view is ViewGroup -> sequenceOf(view) + (0 until view.childCount).asSequence().flatMap { shown(view.getChildAt(it)) }
    else -> sequenceOf(view)
}
