/*
 * Wraps the router's ping handling as a three-argument function, so it can be invoked like other
 * route handlers.
 */
package cc.garterex.lecy.plugins.nativebridge

import org.json.JSONObject

internal class PingRoute(
    private val router: NativeBridgeRouter,
) : Function3<String, JSONObject, (JSONObject) -> Unit, Unit> {
    override operator fun invoke(id: String, params: JSONObject, respond: (JSONObject) -> Unit) {
        // Passes id, params and the respond callback through unchanged, so any reply comes from
        // handlePing.
        router.handlePing(id, params, respond)
    }
}
