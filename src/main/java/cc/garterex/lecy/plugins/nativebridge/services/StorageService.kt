package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import org.json.JSONObject

/**
 * Key-value storage for the web page, kept in SharedPreferences so values outlive the WebView and
 * the activity. Values are stored as strings; a non-string value is stored as its JSON text.
 */
class StorageService(context: Context) {

    private val prefs = context.getSharedPreferences("cc.garterex.storage", Context.MODE_PRIVATE)

    fun get(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val key = requireKey(id, params, cb) ?: return
        // A missing key answers value null rather than an error.
        val value = prefs.getString(key, null) ?: JSONObject.NULL
        cb(BridgeResponse.success(id, JSONObject().put("value", value)))
    }

    fun set(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val key = requireKey(id, params, cb) ?: return
        prefs.edit().putString(key, params.optString("value", "")).apply()
        cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    fun remove(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val key = requireKey(id, params, cb) ?: return
        prefs.edit().remove(key).apply()
        cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    fun clear(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        prefs.edit().clear().apply()
        cb(BridgeResponse.success(id, JSONObject().put("ok", true)))
    }

    /** Answers INVALID_PARAMS and returns null when the key is missing or blank. */
    private fun requireKey(id: String, params: JSONObject, cb: (JSONObject) -> Unit): String? {
        val key = params.optString("key", "")
        if (key.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "key is required"))
            return null
        }
        return key
    }
}
