package cc.garterex.lecy.plugins.nativebridge

import org.json.JSONObject

/**
 * A route table: bridge method name to a handler taking the request id, its params and the reply
 * callback, which the handler must call exactly once.
 */
typealias NativeBridgeRoutes = Map<String, (String, JSONObject, (JSONObject) -> Unit) -> Unit>
