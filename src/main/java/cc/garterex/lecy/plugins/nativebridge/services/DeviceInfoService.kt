package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONObject

/**
 * Answers the platform, OS version, device model and maker, and the app's id and version.
 */
class DeviceInfoService(private val context: Context) {

    fun getDeviceInfo(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        @Suppress("DEPRECATION")
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        cb(BridgeResponse.success(id, JSONObject().apply {
            put("platform", "android")
            put("osVersion", Build.VERSION.RELEASE)
            put("sdkVersion", Build.VERSION.SDK_INT)
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("locale", Locale.getDefault().toLanguageTag())
            put("appId", context.packageName)
            put("appVersion", packageInfo.versionName ?: "")
            // Sent as a string, like bridge.ping's buildNumber.
            put("buildNumber", packageInfo.longVersionCode.toString())
        }))
    }
}
