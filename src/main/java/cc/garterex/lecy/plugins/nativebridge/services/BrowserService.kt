/*
 * Opens a URL taken from a bridge request's params and reports the outcome through the completion
 * callback as a BridgeResponse envelope. A missing or blank url is rejected before anything is
 * launched. openInAppUrl shows the page in a Custom Tab, while openInAppWebview sends a generic
 * view intent to whichever app handles it. Exceptions thrown while launching become a
 * BROWSER_ERROR reply instead of propagating.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import org.json.JSONObject

class BrowserService(
    private val activity: Activity
) {
    fun openInAppUrl(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // optString with a default gives an empty string when url is absent, so the blank check
        // covers both missing and empty values.
        val url = params.optString("url", "")
        if (url.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "url is required"))
            return
        }

        try {
            val customTabs = CustomTabsIntent.Builder().build()
            customTabs.launchUrl(activity, Uri.parse(url))
            completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
        } catch (e: Exception) {
            completion(BridgeResponse.error(id, "BROWSER_ERROR", e.message ?: "Failed to open URL"))
        }
    }

    fun openInAppWebview(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Opens the URL via an external browser
        val url = params.optString("url", "")
        if (url.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "url is required"))
            return
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK starts the viewer in its own task rather than stacking it on this
            // activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            completion(BridgeResponse.success(id, JSONObject().put("ok", true)))
        } catch (e: Exception) {
            completion(BridgeResponse.error(id, "BROWSER_ERROR", e.message ?: "Failed to open WebView"))
        }
    }
}
