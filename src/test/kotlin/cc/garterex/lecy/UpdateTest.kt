/*
 * Drives web-bundle updates against a LocalServer that serves an encrypted manifest and a bundle.
 * One test runs the whole host through checking, applying, confirming, applying on leaving,
 * rolling back and deferring during a call. The others call AppUpdateService and
 * ManifestDiscoveryService directly for version comparison, unreadable manifests, bundle
 * confinement, force reset and discovery. Checks run asynchronously, so every assertion polls or
 * waits with a deadline.
 */
package cc.garterex.lecy

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.background
import cc.garterex.lecy.console.foreground
import cc.garterex.lecy.console.relaunch
import cc.garterex.lecy.plugins.nativebridge.services.AppUpdateService
import cc.garterex.lecy.plugins.nativebridge.services.ManifestDiscoveryService
import cc.garterex.lecy.stubs.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /** The manifest key NativeBridgeRouter decrypts with. */
    private val key = "XF+IBZFwkm5SCrw/+Mv3bDoXbxu4ojB2njmqIObM6Q4="
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Where the service keeps downloaded bundles; the tests read current/index.html here and look
     * for escaped.txt here.
     */
    private val updates = File(app.filesDir, "web-updates")
    private var server: LocalServer? = null

    @After
    fun shutdown() {
        // Null when a test never started a server; stopping it frees the fixed port for the next
        // test.
        server?.shutdown()
    }

    /**
     * Port 0 lets the system pick a free port; storing the server lets shutdown() stop it.
     */
    private fun serve(port: Int = 0) = LocalServer(port).also { it.manifestPassphrase = key; it.start(); server = it }

    /**
     * Replaces the whole bundle with one page naming the version, so page() shows which bundle is
     * live.
     */
    private fun LocalServer.offer(version: String) {
        manifestVersion = version
        bundleFiles.clear()
        bundleFiles["index.html"] = "<p>web $version</p>"
    }

    /**
     * Lets the host run 20 ms at a time for up to 5 s, then evaluates cond once more, so the
     * result is true only if it holds at the end.
     */
    private fun LecyHost.until(cond: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < deadline) pass(20)
        return cond()
    }

    private fun LecyHost.result(method: String): JSONObject = call(method)!!.getJSONObject("result")
    private fun LecyHost.page() = resource("https://localhost/index.html").getString("body")

    /** Waits for the cold launch's check to have finished: [version]'s page served and recorded as current. */
    private fun LecyHost.launchedWith(version: String) = until {
        // The whole JSON is compared, so the source must be "update" and not "bundled".
        page() == "<p>web $version</p>" &&
            result("app.updateVersion").toString() == JSONObject().put("version", version).put("source", "update").toString()
    }

    private fun LecyHost.available() = events.count { it.getString("event") == "update.available" }

    /** The user leaves and comes back, so MainActivity checks again; waits for update.available. */
    private fun LecyHost.checkAgain(): Boolean {
        // A baseline, so an event left over from an earlier check isn't counted as a new one.
        val seen = available()
        plugin("registerEvent", JSONObject().put("eventType", "update.available"))
        background()
        foreground()
        return until { available() > seen }
    }

    @Test
    fun updateIsDownloadedAppliedConfirmedAndAnUnconfirmedOneRolledBack() {
        val host = LecyHost().start()
        host.pass(200) // the launch's own check finds no server
        val server = serve(8787).apply { offer("1.1.0") }
        assertTrue(host.checkAgain())
        assertEquals(true, host.result("app.applyUpdate").getBoolean("applied"))
        assertTrue(host.until { host.page() == "<p>web 1.1.0</p>" })
        assertEquals("1.1.0", host.result("app.updateVersion").getString("version"))
        // The loading overlay is the content child whose first child is a ProgressBar; it stays up
        // until updateReady confirms and the host settles.
        val content = host.activity.findViewById<ViewGroup>(android.R.id.content)
        val overlay = (0 until content.childCount).map { content.getChildAt(it) }
            .first { (it as? ViewGroup)?.getChildAt(0) is ProgressBar }
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(true, host.result("app.updateReady").getBoolean("confirmed"))
        host.settle()
        assertEquals(View.GONE, overlay.visibility)

        // 1.2.0 is applied when the user leaves the app.
        server.offer("1.2.0")
        assertTrue(host.checkAgain())
        host.background()
        // runCatching turns a file that isn't there yet into null while the bundle is still being
        // copied.
        assertTrue(host.until { runCatching { File(updates, "current/index.html").readText() }.getOrNull() == "<p>web 1.2.0</p>" })
        host.foreground()
        assertTrue(host.until { host.page() == "<p>web 1.2.0</p>" })

        // Not confirmed: the next cold launch goes back to 1.1.0, under its own version.
        server.manifestStatus = 404
        host.relaunch()
        assertTrue(host.launchedWith("1.1.0"))

        // During a call, leaving the app applies nothing; the next cold launch applies the bundle.
        server.manifestStatus = 200
        server.offer("1.3.0")
        assertTrue(host.checkAgain())
        host.call("call.reportIncoming", JSONObject().put("callId", "c1"))
        // The manifest is gone again, so 1.3.0 after the relaunch can only come from the bundle
        // already downloaded.
        server.manifestStatus = 404
        host.relaunch()
        host.call("call.reportEnded", JSONObject().put("callId", "c1"))
        assertTrue(host.launchedWith("1.3.0"))
        host.call("app.consumeLaunchData") // the launch during the call queued it, process-wide
        host.stop()
    }

    /**
     * Defaults: the bundled version is 1.10.0, with no discovery domain and no DNS providers.
     */
    private fun service(url: String, bundle: String = "1.10.0", domain: String = "", providers: List<String> = emptyList()) =
        AppUpdateService(app, url, key, bundle, domain, providers, listOf("decoy.lecy.test"))

    /** Runs a background check; true when it reported an update within 2 s. */
    private fun AppUpdateService.check(): Boolean {
        // Counted down by the update callback; await returns false once 2 s pass, so a check that
        // finds nothing costs the full 2 s.
        val done = CountDownLatch(1)
        performBackgroundCheck { done.countDown() }
        return done.await(2, TimeUnit.SECONDS)
    }

    private fun AppUpdateService.version(): JSONObject {
        var answer = JSONObject()
        // Only a result delivered before updateVersion returns lands in answer; otherwise an empty
        // object is returned.
        updateVersion("v", JSONObject()) { answer = it.getJSONObject("result") }
        return answer
    }

    @Test
    fun versionsCompareByNumberAndManifestsThatFailChangeNothing() {
        val server = serve()
        val update = service(server.url("/manifest"))
        // Against 1.10.0, numerically 9 < 10, so 1.9.20 is older although it sorts later as text;
        // 1.10 then compares equal.
        server.offer("1.9.20")
        assertFalse(update.check())
        server.offer("1.10")
        assertFalse(update.check())
        server.offer("2.0.0")
        // A manifest encrypted with another passphrase can't be read, so even 2.0.0 is not
        // offered.
        server.manifestPassphrase = "another key"
        assertFalse(update.check())
        server.manifestPassphrase = ""
        assertFalse(update.check())
        // The rejected manifests also leave nothing pending behind.
        assertFalse(update.pendingUpdateExists())
        server.manifestPassphrase = key
        // 1.10.1 beats 1.10.0 in the last part, so this is the first manifest that reports an
        // update.
        server.offer("1.10.1")
        assertTrue(update.check())
        assertTrue(update.pendingUpdateExists())
    }

    @Test
    fun bundleStaysInItsFolderAndForceResetClearsTheUpdate() {
        val server = serve()
        val update = service(server.url("/manifest"))
        server.offer("1.11.0")
        server.manifestWrapped = true
        server.bundleFiles["../escaped.txt"] = "outside"
        assertTrue(update.check())
        assertTrue(update.applyPendingIfExists())
        assertEquals("<p>web 1.11.0</p>", File(update.resolveWebDir(), "index.html").readText())
        assertFalse(File(updates, "escaped.txt").exists())
        assertEquals("1.11.0", update.version().getString("version"))

        // No callback is awaited after a force reset, so the test polls for up to 3 s for the
        // version to fall back to the bundled one.
        server.manifestForceReset = true
        update.performBackgroundCheck {}
        val bundled = JSONObject().put("version", "1.10.0").put("source", "bundled").toString()
        val deadline = System.currentTimeMillis() + 3_000
        while (update.version().toString() != bundled && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNull(update.resolveWebDir())
        assertEquals(bundled, update.version().toString())
    }

    @Test
    fun discoveryFindsTheManifestElseTheConfiguredUrlIsUsed() {
        val server = serve()
        server.offer("1.12.0")
        // updates.lecy.test holds the manifest URL, while other.lecy.test holds unrelated text
        // that resolve must reject.
        server.txtRecords["updates.lecy.test"] = server.url("/manifest")
        server.txtRecords["other.lecy.test"] = "v=spf1 -all"
        // resolve has to get past the first provider to reach the records served at /dns.
        val providers = listOf(server.url("/no-provider"), server.url("/dns"))
        assertEquals(server.url("/manifest"), ManifestDiscoveryService.resolve("updates.lecy.test", providers, listOf("decoy.lecy.test")))
        assertNull(ManifestDiscoveryService.resolve("other.lecy.test", providers, emptyList()))
        // An unreachable provider yields null rather than an error.
        assertNull(ManifestDiscoveryService.resolve("updates.lecy.test", listOf("http://127.0.0.1:1/dns"), emptyList()))

        // Found through discovery, though the configured URL leads nowhere.
        assertTrue(service("http://127.0.0.1:1/manifest", domain = "updates.lecy.test", providers = providers).check())
        // Nothing discovered: the configured URL is used.
        server.offer("1.13.0")
        assertTrue(service(server.url("/manifest"), domain = "missing.lecy.test", providers = providers).check())
    }
}
