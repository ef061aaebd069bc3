package cc.garterex.lecy.plugins.nativebridge.services

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/**
 * Hands a URL to whichever app handles it (browser, mail, maps, ...), outside this app.
 */
class ExternalUrlService(private val context: Context) {

    fun open(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val url = params.optString("url", "")
        if (url.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "url is required"))
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
        } catch (e: ActivityNotFoundException) {
            cb(BridgeResponse.error(id, "NOT_AVAILABLE", "No app can open this URL"))
        }
    }
}
