/*
 * Shows a URL in a full-screen WebView, either under a toolbar or with a round floating close
 * button. onCreate builds one of the two layouts before anything else, because cookie setup and
 * loading both need the webView that the layout step creates. start() opens the screen with a push
 * or fade animation, and the overridden finish() plays the matching reverse animation. This covers
 * every exit: back with no history left, the home arrow, the close button, or a missing URL.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.R
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat

/**
 * A screen that loads a URL in a full-screen WebView, either below a toolbar
 * or with a floating close button.
 */
class ContentScreenActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false, so without the extra the floating-close layout is used.
        val showAppBar = intent.getBooleanExtra(EXTRA_SHOW_APP_BAR, false)

        if (showAppBar) {
            setupWithAppBar()
        } else {
            setupWithFloatingClose()
        }

        // Enable WebView cookie support
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Must follow the setup call above, because webView is lateinit and is only assigned
        // there.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // With no URL the screen closes at once, after the layout is already built, so onDestroy
        // still finds an initialized webView.
        val urlString = intent.getStringExtra(EXTRA_URL) ?: run {
            finish()
            return
        }

        if (showAppBar) {
            val title = intent.getStringExtra(EXTRA_TITLE)
            // A null title extra shows an empty title instead of the activity label.
            supportActionBar?.title = title ?: ""
        }

        webView.loadUrl(urlString)
    }

    private fun setupWithAppBar() {
        // Build the content view programmatically — no layout XML
        val root = android.widget.RelativeLayout(this)
        root.setBackgroundColor(Color.parseColor("#FDF8F0"))
        setContentView(root)

        val statusBarHeight = getStatusBarHeight()

        // Toolbar with detected status bar height
        val toolbar = Toolbar(this)
        // Any view id works here; it only has to be set so the WebView's BELOW rule can point at
        // the toolbar.
        toolbar.id = android.R.id.edit
        toolbar.setBackgroundColor(Color.parseColor("#FDF8F0"))
        // Dark grey title and back arrow, to read on the light bar.
        toolbar.setTitleTextColor(Color.DKGRAY)
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        toolbar.navigationIcon?.let { DrawableCompat.setTint(it, Color.DKGRAY) }
        // Pads the toolbar top by the status bar height; if that height lookup fails it is 0 and
        // no padding is added.
        toolbar.setPadding(0, statusBarHeight, 0, 0)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            // Turns on the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // RelativeLayout: toolbar at top, WebView fills the rest
        val toolbarParams = android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        root.addView(toolbar, toolbarParams)

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()

        val webViewParams = android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
        )
        webViewParams.addRule(android.widget.RelativeLayout.BELOW, toolbar.id)
        root.addView(webView, webViewParams)
    }

    private fun setupWithFloatingClose() {
        // No toolbar
        val container = android.widget.FrameLayout(this)
        container.setBackgroundColor(Color.parseColor("#FDF8F0"))
        setContentView(container)

        // WebView fills the whole container
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        container.addView(webView, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        // Floating close button — top-left, below the status bar
        val density = resources.displayMetrics.density
        // Example: at density 2.0 the button is 64 px square, 24 px from the start edge, and its
        // top margin is the status bar height plus 16 px.
        val btnSizePx = (32 * density).toInt()
        val btnPaddingPx = (12 * density).toInt()
        val statusBarHeight = getStatusBarHeight()

        val closeBtn = android.widget.ImageButton(this)
        closeBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeBtn.setColorFilter(Color.WHITE)
        closeBtn.setBackgroundResource(android.R.color.transparent)
        val circleDrawable = android.graphics.drawable.GradientDrawable()
        circleDrawable.shape = android.graphics.drawable.GradientDrawable.OVAL
        // Alpha 0x80 makes the black circle about half transparent, so the white cross stays
        // visible over any page.
        circleDrawable.setColor(0x80000000.toInt())
        closeBtn.background = circleDrawable
        closeBtn.setOnClickListener { finish() }

        val btnParams = android.widget.FrameLayout.LayoutParams(btnSizePx, btnSizePx).apply {
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            topMargin = statusBarHeight + (8 * density).toInt()
            marginStart = btnPaddingPx
        }
        container.addView(closeBtn, btnParams)
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
        // found.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first walks the WebView's own history and only leaves the screen when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the animation start() used: "push" slides out to the right, "fade"
        // fades, and any other value keeps the system default.
        val transition = intent.getStringExtra(EXTRA_TRANSITION) ?: "push"
        when (transition) {
            "push" -> overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            "fade" -> overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            else -> {}
        }
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            // Stops any load in progress and releases the WebView before the activity is torn
            // down; the isInitialized check covers a WebView that was never created.
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "content_screen_url"
        const val EXTRA_TITLE = "content_screen_title"
        const val EXTRA_TRANSITION = "content_screen_transition"
        const val EXTRA_SHOW_APP_BAR = "content_screen_show_app_bar"

        /**
         * The title may be null and is only shown when showAppBar is true; transition should be
         * "push" or "fade" so that start and finish animate as a pair.
         */
        fun start(activity: Activity, url: String, title: String? = null, transition: String = "push", showAppBar: Boolean = false) {
            val intent = Intent(activity, ContentScreenActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TRANSITION, transition)
                putExtra(EXTRA_SHOW_APP_BAR, showAppBar)
            }
            activity.startActivity(intent)
            // Called right after startActivity so the opening animation applies to this launch;
            // "push" slides the new screen in from the right.
            when (transition) {
                "push" -> activity.overridePendingTransition(cc.garterex.lecy.R.anim.slide_in_right, cc.garterex.lecy.R.anim.slide_out_left)
                "fade" -> activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                else -> {}
            }
        }
    }
}
