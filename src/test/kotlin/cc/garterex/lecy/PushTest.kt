/*
 * Exercises the push plugin under Robolectric through a LecyHost whose printed lines collect in
 * out, with a LocalServer that serves the signed update manifest and the push WebSocket. Tests
 * seed and read the cc.garterex.push preferences directly, above all push_ws_url and
 * push_persistent_token, which together decide whether PersistentPushService may start. Waiting is
 * done by until, which lets the host run in 20 ms passes until a condition holds or time runs out.
 * Any server a test starts is kept in server so shutdown can stop it after the test.
 */
package cc.garterex.lecy

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.boot
import cc.garterex.lecy.console.tapNotification
import cc.garterex.lecy.plugins.nativebridge.services.AppUpdateService
import cc.garterex.lecy.plugins.nativebridge.services.PersistentPushService
import cc.garterex.lecy.plugins.nativebridge.services.PushNotificationService
import cc.garterex.lecy.stubs.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * Manifest passphrase given to the local server; the boot test hands the same value to
     * AppUpdateService so the manifest it fetches can be read.
     */
    private val key = "XF+IBZFwkm5SCrw/+Mv3bDoXbxu4ojB2njmqIObM6Q4="
    private val out = mutableListOf<String>()
    /**
     * Every line the host prints lands in out; starts and the permission reply check both read it.
     */
    private val host = LecyHost { out += it }
    /**
     * The preferences file the push code writes to, opened here so tests can seed it and check
     * what was stored.
     */
    private val prefs = host.app.getSharedPreferences("cc.garterex.push", Context.MODE_PRIVATE)
    private var server: LocalServer? = null

    @After
    fun shutdown() {
        server?.shutdown()
    }

    /**
     * Port 0 lets the server pick a free port. The token tok-1 matches the one the page later sets
     * with push.setPersistentToken.
     */
    private fun serve(port: Int = 0) = LocalServer(port).also { it.manifestPassphrase = key; it.pushToken = "tok-1"; it.start(); server = it }

    /**
     * Returns a final fresh check of cond, so a condition that turns true during the last pass
     * still counts.
     */
    private fun until(ms: Long = 5_000, cond: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < deadline) host.pass(20)
        return cond()
    }

    /**
     * The !! fails the test when no reply arrived, and an error reply throws because it has no
     * result object.
     */
    private fun result(method: String, params: JSONObject = JSONObject()) = host.call(method, params)!!.getJSONObject("result")
    private fun tapped() = host.events.filter { it.getString("event") == "push.notificationTapped" }.map { it.getJSONObject("data") }
    private fun shown(title: String) = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
    /**
     * Each match is one launch of the persistent push service, so the count tells how often a
     * connection was started.
     */
    private fun starts() = out.count { it.startsWith("service start") && it.contains("PersistentPushService") }

    @Test
    fun notificationsFromThePageAndThePushServerOpenTheAppWhenTapped() {
        // A fixed port, because the manifest must name this same server's push URL before the app
        // starts.
        val server = serve(8787).apply { manifestPushWs = "ws://127.0.0.1:8787/push" }
        host.start()
        // The launch's update check stores the push server named in the manifest.
        assertTrue(until { prefs.getString("push_ws_url", null) == "ws://127.0.0.1:8787/push" })
        // Both events are registered before any tap, so the tapped events below are recorded.
        listOf("app.newIntent", "push.notificationTapped").forEach { host.plugin("registerEvent", JSONObject().put("eventType", it)) }
        host.call("app.consumeLaunchData") // the queue is process-wide: other tests' items go

        // The request waits for the user: no reply within 300 ms until answerPermission supplies
        // one.
        assertNull(host.call("push.requestPermission", timeoutMs = 300))
        host.answerPermission(true)
        assertTrue(out.last { it.startsWith("reply") }.contains("\"granted\":true"))

        val local = JSONObject().put("title", "Hello").put("body", "From Lecy").put("data", JSONObject().put("postId", "42"))
        assertEquals(true, result("push.showLocal", local).getBoolean("shown"))
        host.tapNotification(null, "Hello")
        // single() also proves that the tap produced exactly one tapped event.
        assertEquals("42", tapped().single().getJSONObject("data").getString("postId"))

        result("push.setPersistentToken", JSONObject().put("token", "tok-1"))
        // Storing the token is what opens the socket, seen as one connection on the server.
        assertTrue(until { server.pushConnections == 1 })
        server.push(JSONObject().put("title", "New message").put("body", "Bob: hi"))
        assertTrue(until { shown("New message") })
        host.tapNotification(null, "New message")
        // A pushed notification's payload sits directly in the event data, unlike the local one,
        // whose extra data is nested under data.
        assertEquals("Bob: hi", tapped().last().getString("body"))

        val token = result("push.getToken").getString("token")
        val info = result("push.getDebugInfo")
        // The debug info reports the current token, whether a persistent token is stored, and the
        // stored socket URL.
        assertEquals(listOf(token, true, "ws://127.0.0.1:8787/push"),
            listOf(info.getString("fcmToken"), info.getBoolean("persistentToken"), info.getString("pushWsUrl")))
        result("push.clearPersistentToken")
        // Clearing the token closes the socket again.
        assertTrue(until { server.pushConnections == 0 })
        host.stop()
    }

    @Test
    fun connectionStartsOnBootOnlyWithUrlAndTokenReconnectsAndFollowsTheManifest() {
        val server = serve()
        // Boots with neither value, then with the URL only, then with the token only; none of
        // these may start the service, as the zero count below shows.
        host.boot()
        // The socket URL is the server's http URL with its scheme turned to ws.
        prefs.edit().putString("push_ws_url", server.url("/push").replace("http", "ws")).commit()
        host.boot()
        // One edit removes the URL and adds the token, so the third boot sees the token alone.
        prefs.edit().remove("push_ws_url").putString("push_persistent_token", "tok-1").commit()
        host.boot()
        assertEquals(0, starts())
        prefs.edit().putString("push_ws_url", server.url("/push").replace("http", "ws")).commit()
        // With both the URL and the token stored, one boot starts exactly one connection.
        host.boot()
        assertEquals(1, starts())
        assertTrue(until { server.pushConnections == 1 })

        // After the server drops the socket, the longer 10 s wait gives the service time to
        // reconnect; the count returning to 1 shows a new connection.
        server.dropPush()
        assertTrue(until(10_000) { server.pushConnections == 1 })

        // A new push_ws in the update manifest restarts the connection with it.
        server.manifestPushWs = server.url("/push?via=manifest").replace("http", "ws")
        // The background check fetches the manifest with the same passphrase, and its callback is
        // not needed here.
        AppUpdateService(host.app, server.url("/manifest"), key, "1.0.0").performBackgroundCheck {}
        assertTrue(until { starts() == 2 })
        assertEquals(server.manifestPushWs, prefs.getString("push_ws_url", null))
        // Stops the service and settles the looper so nothing from it keeps running after the
        // test.
        PersistentPushService.stop(host.app)
        host.settle()
    }

    @Test
    fun deniedPermissionAndMissingParamsAreAnswered() {
        // The permission asker answers false at once, so every reply below arrives synchronously
        // into replies.
        val push = PushNotificationService(host.app) { _, answer -> answer(false) }
        val replies = mutableListOf<JSONObject>()
        push.requestPermission("1", JSONObject()) { replies += it }
        push.showLocal("2", JSONObject().put("data", JSONObject())) { replies += it }
        // A token of only a space counts as missing, like the absent title and body in showLocal.
        push.setPersistentToken("3", JSONObject().put("token", " ")) { replies += it }
        push.checkFcmAvailability("4", JSONObject()) { replies += it }
        assertEquals(false, replies[0].getJSONObject("result").getBoolean("granted"))
        assertEquals(listOf("INVALID_PARAMS", "INVALID_PARAMS"), replies.subList(1, 3).map { it.getJSONObject("error").getString("code") })
        assertEquals(false, replies[3].getJSONObject("result").getBoolean("available"))
        // None of the refused calls stored anything in the push preferences.
        assertTrue(host.app.getSharedPreferences("cc.garterex.push", Context.MODE_PRIVATE).all.isEmpty())
    }
}
