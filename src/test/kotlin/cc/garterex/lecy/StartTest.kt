/*
 * Checks that a cold start through LecyHost wires the NativeBridge plugin and answers a
 * bridge.ping call. The plugin registered on the activity's bridge must be the very object held in
 * NativeBridgePlugin.instance.
 */
package cc.garterex.lecy

import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.plugins.nativebridge.NativeBridgePlugin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartsTheAppWithThePluginAndPingAnswers() {
        val host = LecyHost().start()
        assertSame(host.activity.bridge.getPlugin("NativeBridge").instance, NativeBridgePlugin.instance)
        // The reply wraps its payload: "ok" for success, and "result" holding platform, app id and
        // version.
        val reply = host.call("bridge.ping", JSONObject())!!
        assertEquals(true, reply.getBoolean("ok"))
        val result = reply.getJSONObject("result")
        assertEquals("android", result.getString("platform"))
        assertEquals("cc.garterex.lecy", result.getString("appId"))
        assertEquals("1.0.0", result.getString("version"))
    }
}
