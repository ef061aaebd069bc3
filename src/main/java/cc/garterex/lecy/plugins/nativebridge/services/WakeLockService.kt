/*
 * Keeps the activity's screen on, or lets it turn off again, by setting or clearing the window's
 * keep-screen-on flag, and answers each bridge call with success at once.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.view.WindowManager
import org.json.JSONObject

/**
 * Keeps the screen on via window flags. Fires immediately.
 */
class WakeLockService(private val activity: Activity) {

    fun enable(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // The flag change is posted to the UI thread, and completion runs without waiting for it.
        activity.runOnUiThread {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        completion(BridgeResponse.success(id, JSONObject().put("enabled", true)))
    }

    fun disable(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        activity.runOnUiThread {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        completion(BridgeResponse.success(id, JSONObject().put("enabled", false)))
    }
}
