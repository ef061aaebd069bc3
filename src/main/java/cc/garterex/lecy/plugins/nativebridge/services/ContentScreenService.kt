package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import org.json.JSONObject

/**
 * Opens a URL in [ContentScreenActivity], with a toolbar (showAppBar) or a floating close button,
 * entering with the "push" or "fade" transition.
 */
class ContentScreenService(private val activity: Activity) {

    fun openContentScreen(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val url = params.optString("url", "")
        if (url.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "url is required"))
            return
        }
        ContentScreenActivity.start(
            activity,
            url,
            title = params.optString("title", ""),
            transition = params.optString("transition", "push"),
            showAppBar = params.optBoolean("showAppBar", false),
        )
        cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }
}
