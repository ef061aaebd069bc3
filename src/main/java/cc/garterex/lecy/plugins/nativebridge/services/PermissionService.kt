package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject

/**
 * Opens the system settings screen of this app, where the user can grant permissions that were
 * denied for good.
 */
class PermissionService(private val activity: Activity) {

    fun openSettings(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null),
        )
        activity.startActivity(intent)
        cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }
}
