package cc.garterex.lecy

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import cc.garterex.lecy.plugins.nativebridge.NativeBridgePlugin
import cc.garterex.lecy.plugins.nativebridge.services.FileCacheService

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

/**
 * Extends Capacitor's BridgeWebViewClient to add error and page-load callbacks.
 *
 * Requests with the "lecycache" scheme are served from [FileCacheService];
 * everything else is left to BridgeWebViewClient.
 * The error/loaded callbacks drive the native error overlay.
 */
class ErrorHandlingWebViewClient(
    bridge: Bridge,
    private val onError: (String?) -> Unit,
    private val onPageLoaded: () -> Unit
) : BridgeWebViewClient(bridge) {

    /**
     * Set by a main-frame error and cleared only when the next page starts, so onPageFinished for
     * a failed load never reports success.
     */
    private var isInErrorState = false

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url ?: return super.shouldInterceptRequest(view, request)
        if (url.scheme == "lecycache") {
            // A lecycache URL without a host returns null rather than falling through to the
            // bridge, so the WebView loads it normally.
            return FileCacheService.cachedResponse(url.host ?: return null)
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Reset before the new load so that a retry after an error can report success again.
        isInErrorState = false
        // Inject the fallback bridge shim when the plugin asks for it.
        view?.let { wv ->
            NativeBridgePlugin.instance?.takeIf { it.needsFallbackShimInjection }?.injectBridgeShimFallback(wv)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Only treat main-frame errors as fatal (sub-resource errors are non-fatal)
        if (request?.isForMainFrame == true) {
            isInErrorState = true
            // Posted to the main looper so the overlay callback runs on the UI thread even when
            // the WebView calls this from elsewhere.
            Handler(Looper.getMainLooper()).post {
                onError(error?.description?.toString())
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Don't report the page as loaded while in an error state.
        if (isInErrorState) return
        // onPageFinished also fires after a failed load, so posting here relies on the error flag
        // checked above.
        Handler(Looper.getMainLooper()).post {
            onPageLoaded()
        }
    }
}
