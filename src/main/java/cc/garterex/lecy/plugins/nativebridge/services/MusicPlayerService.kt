package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject

/**
 * Returns null for a missing key, JSON null, a blank value or the literal text "null".
 */
private fun JSONObject.nullableString(key: String): String? {
    if (isNull(key)) return null
    val value = optString(key, "")
    return value.takeIf { it.isNotBlank() && it != "null" }
}
