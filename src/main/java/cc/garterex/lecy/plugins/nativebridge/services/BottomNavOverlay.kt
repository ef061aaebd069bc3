/*
 * Adds a floating, rounded Material bottom navigation bar over an activity's content and keeps a
 * web page's --safe-area-bottom CSS variable in step with it. createOrGet returns a view the
 * caller already holds. Otherwise it builds a hidden bar anchored to the bottom of
 * android.R.id.content. updateSafeArea writes the bar's height in dp into the variable so the page
 * can pad its content, or writes zero when the bar is hidden.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

object BottomNavOverlay {

    fun createOrGet(existing: BottomNavigationView?, activity: Activity): BottomNavigationView? {
        if (existing != null) return existing

        // Returns null when the activity has no content frame to attach to.
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return null

        val density = activity.resources.displayMetrics.density
        // 16 dp side and 12 dp bottom margins in pixels. At density 2.75 these are 44 and 33 px.
        val marginH = (16 * density).toInt()
        val marginB = (12 * density).toInt()
        val bgColor = Color.parseColor("#CC2a2a2a")

        val bgDrawable = GradientDrawable().apply {
            setColor(bgColor)
            // A radius far above the bar's height gives fully rounded ends.
            cornerRadius = 999 * density
        }

        // Badges need a Material Components theme, which the activity's AppCompat theme is not.
        val view = BottomNavigationView(ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_NoActionBar)).apply {
            // Created hidden, so the caller must make it visible.
            visibility = View.GONE
            background = bgDrawable
            elevation = 8 * density
            labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
            isItemActiveIndicatorEnabled = false
            itemRippleColor = null
            // Consuming the insets and zeroing padding keeps the floating bar from growing by the
            // system bar insets.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, _ ->
                v.setPadding(0, 0, 0, 0)
                WindowInsetsCompat.CONSUMED
            }
            setPadding(0, 0, 0, 0)
        }

        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM
            setMargins(marginH, 0, marginH, marginB)
        }

        // Added after the existing children, so it draws above them.
        content.addView(view, lp)
        return view
    }

    fun updateSafeArea(bottomNav: BottomNavigationView?, webView: WebView?, show: Boolean) {
        // Without a WebView there is nothing to update.
        webView ?: return
        if (!show) {
            webView.evaluateJavascript(
                "document.documentElement.style.setProperty('--safe-area-bottom','0px')",
                null
            )
            return
        }
        // Posting defers the read until after layout, so the height is measured. If bottomNav is
        // null, nothing is written.
        bottomNav?.post {
            val navHeight = bottomNav.height
            val density = webView.context.resources.displayMetrics.density
            // Pixels become dp. For example, 154 px at density 2.75 gives 56 dp. An unmeasured
            // height of 0 falls back to 56.
            val heightDp = if (navHeight > 0) (navHeight / density).toInt() else 56
            webView.evaluateJavascript(
                "document.documentElement.style.setProperty('--safe-area-bottom','${heightDp}px')",
                null
            )
        }
    }
}
