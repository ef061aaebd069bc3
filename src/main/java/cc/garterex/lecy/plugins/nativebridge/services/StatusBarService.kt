/*
 * Applies status-bar appearance from bridge requests to the plugin's current activity. Each method
 * answers NO_ACTIVITY when there is no activity. Otherwise it makes the window change inside
 * runOnUiThread and sends its success completion from there.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.graphics.Color

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat

import cc.garterex.lecy.plugins.nativebridge.NativeBridgePlugin

import org.json.JSONObject

class StatusBarService(private val plugin: NativeBridgePlugin) {
    fun setStyle(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val style = params.optString("style", "dark")
        val activity: AppCompatActivity? = plugin.activity
        if (activity == null) {
            completion(BridgeResponse.error(id, "NO_ACTIVITY", "Activity not available"))
            return
        }

        activity.runOnUiThread {
            val window = activity.window
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            // Only "dark" gives a light status bar with dark icons; any other value, such as
            // "light", turns it off.
            insetsController.isAppearanceLightStatusBars = style == "dark"
            completion(BridgeResponse.success(id, JSONObject().apply {
                put("set", true)
                put("style", style)
            }))
        }
    }

    fun setBackgroundColor(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val colorStr = params.optString("color", "")
        val activity: AppCompatActivity? = plugin.activity
        if (activity == null) {
            completion(BridgeResponse.error(id, "NO_ACTIVITY", "Activity not available"))
            return
        }

        try {
            // parseColor accepts forms such as "#FF0000" or "#80FF0000" and throws on others. The
            // catch only covers this parse, since the UI block runs later.
            val color = Color.parseColor(colorStr)
            activity.runOnUiThread {
                activity.window.statusBarColor = color
                completion(BridgeResponse.success(id, JSONObject().apply {
                    put("set", true)
                    put("color", colorStr)
                }))
            }
        } catch (e: Exception) {
            completion(BridgeResponse.error(id, "INVALID_COLOR", "Invalid color: $colorStr"))
        }
    }
}
