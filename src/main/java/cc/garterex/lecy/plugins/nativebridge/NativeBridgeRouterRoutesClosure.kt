package cc.garterex.lecy.plugins.nativebridge

import org.json.JSONObject

/**
 * Adapts the router's ping handler to the route callback shape: id, params and a respond function.
 */
internal class NativeBridgeRouterRoutesClosure(
    private val receiver: NativeBridgeRouter,
) : Function3<String, JSONObject, (JSONObject) -> Unit, Unit> {
    override operator fun invoke(id: String, params: JSONObject, respond: (JSONObject) -> Unit) {
        receiver.handlePing(id, params, respond)
    }
}
