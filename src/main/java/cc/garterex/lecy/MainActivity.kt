package cc.garterex.lecy

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import cc.garterex.lecy.plugins.nativebridge.NativeBridgePlugin

import com.getcapacitor.BridgeActivity

/**
 * The app's start: a Capacitor BridgeActivity that registers NativeBridgePlugin.
 *
 * It lays the loading overlay and [ErrorOverlayView] over the WebView, drives them through
 * [ErrorHandlingWebViewClient], hands every launch and new intent to [LaunchIntentHandler],
 * forwards activity and permission results to the plugin, checks for a web update while in the
 * foreground and applies a downloaded one when the app goes to the background.
 */
class MainActivity : BridgeActivity() {

    private var loadingOverlay: View? = null
    private var restoring = false

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(NativeBridgePlugin::class.java)
        restoring = savedInstanceState != null
        super.onCreate(savedInstanceState)
        restoring = false
        // Without a WebView, BridgeActivity shows its own notice and creates no bridge.
        val bridge = bridge ?: return
        val content = findViewById<ViewGroup>(android.R.id.content)
        // Covers the WebView until the page has loaded or confirmed an update.
        val loading = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#FDF8F0"))
            addView(ProgressBar(context), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        val errorOverlay = ErrorOverlayView(this).apply {
            storeUrl = "https://play.google.com/store/apps/details?id=$packageName"
            onRetry = {
                setLoading(true)
                bridge.reload()
            }
        }
        content.addView(loading)
        content.addView(errorOverlay)
        loadingOverlay = loading
        bridge.setWebViewClient(ErrorHandlingWebViewClient(bridge, { message ->
            errorOverlay.setMessage(message)
            errorOverlay.setLoading(false)
            errorOverlay.visibility = View.VISIBLE
            hideLoadingOverlay()
        }, {
            errorOverlay.visibility = View.GONE
            hideLoadingOverlay()
        }))
    }

    /**
     * Called for the launch intent too: BridgeActivity.load passes it here. An activity recreated
     * from a saved state gets its old intent again, which was handled when it first came.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!restoring) LaunchIntentHandler.handle(this, intent)
    }

    fun hideLoadingOverlay() {
        runOnUiThread { loadingOverlay?.visibility = View.GONE }
    }

    override fun onResume() {
        super.onResume()
        NativeBridgePlugin.instance?.performBackgroundOTACheck()
    }

    override fun onStop() {
        super.onStop()
        NativeBridgePlugin.instance?.applyOTAIfSafe()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        NativeBridgePlugin.instance?.forwardActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val plugin = NativeBridgePlugin.instance
        if (plugin != null && plugin.isPermissionRequestCode(requestCode)) {
            plugin.forwardPermissionResult(requestCode, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
