/*
 * Builds the JSON replies sent back over the bridge: both carry the caller's id and an ok flag,
 * with success nesting the given result and error nesting a code and message object.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONObject

object BridgeResponse {
    fun success(id: String, result: JSONObject): JSONObject {
        val response = JSONObject()
        response.put("id", id)
        response.put("ok", true)
        response.put("result", result)
        return response
    }

    fun error(id: String, code: String, message: String): JSONObject {
        val response = JSONObject()
        response.put("id", id)
        response.put("ok", false)

        val err = JSONObject()
        err.put("code", code)
        err.put("message", message)
        response.put("error", err)

        return response
    }
}
