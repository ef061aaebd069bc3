/*
 * Tests the barcode scanner and the location call, whose replies arrive only after host actions
 * such as permission prompts, scanned frames or location fixes. Played starts a host, posts calls
 * without waiting, and reads replies from the printed reply dispatch lines in print order, keeping
 * a cursor so each reply is taken once. Each reply therefore has to be read in the order the calls
 * are answered. Scanner tests follow scanner.start to the pending ScannerActivity intent and drive
 * it with openScanner, scanFrame, returnScanner and scannerBack, while location tests feed fixes
 * with giveFix and ask Robolectric's LocationManager shadow which provider has listeners.
 */
package cc.garterex.lecy

import android.Manifest
import android.content.Context
import android.location.LocationManager
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.giveFix
import cc.garterex.lecy.console.openScanner
import cc.garterex.lecy.console.returnScanner
import cc.garterex.lecy.console.scanFrame
import cc.garterex.lecy.console.scannerBack
import cc.garterex.lecy.plugins.nativebridge.services.ScannerActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.zxing.BarcodeFormat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The started app, for calls answered after host actions: replies are taken in the order printed. */
internal class Played {
    private val printed = mutableListOf<String>()
    /**
     * Index of the next unread reply among the printed reply lines.
     */
    private var taken = 0
    val host = LecyHost { printed.add(it) }.start()

    /** Runs the main looper until [done], for at most ten seconds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails the test with an IllegalStateException once ten seconds pass without done
            // becoming true.
            check(System.currentTimeMillis() < end) { "waited in vain" }
            host.settle()
            // The short sleep gives threads outside the main looper real time to make progress
            // between settles.
            Thread.sleep(10)
        }
    }

    fun post(method: String, params: JSONObject = JSONObject()) {
        // A timeout of 0 returns without waiting; the answer is picked up later by reply.
        host.call(method, params, 0)
    }

    fun reply(): JSONObject {
        // A lambda, so each poll filters the printed lines again and sees replies added since the
        // last one.
        val replies = { printed.filter { it.startsWith("reply dispatch ") } }
        until { replies().size > taken }
        // For example, with two replies printed and taken at 1, this returns the second and moves
        // taken to 2.
        return JSONObject(replies()[taken++].removePrefix("reply dispatch "))
    }

    /**
     * Only right when no earlier reply is still unread, since reply returns the oldest unread one.
     */
    fun ask(method: String, params: JSONObject = JSONObject()): JSONObject = post(method, params).let { reply() }

    /**
     * Granting up front means the app shows no prompt for these permissions.
     */
    fun grant(vararg permissions: String) = shadowOf(host.activity.application).grantPermissions(*permissions)

    /** Waits for the app's permission prompt and answers it. */
    fun prompt(grant: Boolean) {
        // Waits until the app has really asked before answering, so the answer is not given too
        // early.
        until { shadowOf(host.activity).lastRequestedPermission != null }
        host.answerPermission(grant)
    }
}

/**
 * Both helpers throw a JSONException when the reply lacks the asked part.
 */
internal fun JSONObject.code(): String = getJSONObject("error").getString("code")
internal fun JSONObject.result(): JSONObject = getJSONObject("result")

@RunWith(RobolectricTestRunner::class)
class ScanLocationTest {

    // The scanner counts as started once the next pending activity is ScannerActivity.
    private fun Played.scannerStarted() = host.pendingActivity()?.component?.className == ScannerActivity::class.java.name

    // Meant for a camera permission granted beforehand; torch tells openScanner whether the
    // scanner should find a torch.
    private fun Played.startScanner(params: JSONObject, torch: Boolean = true) {
        post("scanner.start", params)
        until { scannerStarted() }
        host.openScanner(torch)
    }

    private fun code(value: String, format: String) = JSONObject().put("value", value).put("format", format)

    @Test
    fun scannerReturnsTheQrCodeOfAPreviewFrame() {
        val app = Played()
        // The camera is not granted here, so the call first raises a permission prompt.
        app.post("scanner.start", JSONObject().put("formats", JSONArray().put("qr")))
        app.prompt(grant = true)
        app.until { app.scannerStarted() }
        app.host.openScanner()
        app.host.scanFrame("https://lecy.example/item/42", BarcodeFormat.QR_CODE)
        val results = app.reply().result().getJSONArray("results")
        // The format comes back in lower case as qr, next to the scanned value.
        assertEquals(JSONArray().put(code("https://lecy.example/item/42", "qr")).toString(), results.toString())
    }

    @Test
    fun multiScanKeepsDistinctCodesOfTheAskedFormatsUntilStoppedAndTheTorchToggles() {
        val app = Played()
        app.grant(Manifest.permission.CAMERA)
        // Asked as EAN13, the format is reported later as ean13.
        app.startScanner(JSONObject().put("formats", JSONArray().put("EAN13")).put("multi", true))
        assertEquals(true, app.ask("scanner.toggleTorch").result().getBoolean("enabled"))
        assertEquals(false, app.ask("scanner.toggleTorch").result().getBoolean("enabled"))
        // Of these four frames only one result survives: the QR and EAN-8 codes were not asked
        // for, and the repeated EAN-13 value is kept once.
        app.host.scanFrame("not asked for", BarcodeFormat.QR_CODE)
        app.host.scanFrame("5901234123457", BarcodeFormat.EAN_13)
        app.host.scanFrame("5901234123457", BarcodeFormat.EAN_13)
        app.host.scanFrame("96385074", BarcodeFormat.EAN_8)
        // The stop reply carries ok at its top level, while the start call is answered only after
        // the scanner returns.
        assertEquals(true, app.ask("scanner.stop").getBoolean("ok"))
        app.host.returnScanner()
        assertEquals(JSONArray().put(code("5901234123457", "ean13")).toString(),
            app.reply().result().getJSONArray("results").toString())
        // With the session over, both torch and stop answer NO_ACTIVE_SESSION.
        assertEquals("NO_ACTIVE_SESSION", app.ask("scanner.toggleTorch").code())
        assertEquals("NO_ACTIVE_SESSION", app.ask("scanner.stop").code())
    }

    @Test
    fun scannerDeniedCancelledWithoutTorchAndAllFormats() {
        val app = Played()
        app.post("scanner.start")
        app.prompt(grant = false)
        assertEquals("PERMISSION_DENIED", app.reply().code())
        // A denied camera permission never launches the scanner.
        assertFalse(app.scannerStarted())

        app.grant(Manifest.permission.CAMERA)
        app.startScanner(JSONObject(), torch = false)
        assertEquals("TORCH_UNAVAILABLE", app.ask("scanner.toggleTorch").code())
        // Going back cancels the scan with an empty results list rather than an error.
        app.host.scannerBack()
        assertEquals(0, app.reply().result().getJSONArray("results").length())

        // No formats asked means every format.
        app.startScanner(JSONObject().put("formats", JSONArray()))
        // A CODE_128 frame is reported as code128, since an empty formats list accepts it.
        app.host.scanFrame("LECY-128", BarcodeFormat.CODE_128)
        assertEquals(JSONArray().put(code("LECY-128", "code128")).toString(),
            app.reply().result().getJSONArray("results").toString())
    }

    @Test
    fun getLocationAnswersWithTheGpsFix() {
        val app = Played()
        app.post("getLocation", JSONObject().put("accuracy", "high"))
        app.prompt(grant = true)
        // A GPS fix carrying a 5 m accuracy, which the reply reports unchanged.
        app.host.giveFix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737, 5f)
        val fix = app.reply().result()
        // A delta of 0.0 demands the exact coordinates given to giveFix.
        assertEquals(31.2304, fix.getDouble("lat"), 0.0)
        assertEquals(121.4737, fix.getDouble("lng"), 0.0)
        assertEquals(5.0, fix.getDouble("accuracy"), 0.0)
    }

    @Test
    fun accuracyPicksTheProviderAndTheTimeoutFallsBackToTheLastKnownFix() {
        val app = Played()
        // No Play Store here, so Play services count as unusable and LocationService takes the
        // LocationManager path.
        assertEquals(ConnectionResult.SERVICE_INVALID,
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app.host.activity))
        app.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.host.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True while the LocationManager shadow holds any update listener for the provider.
        val listening = { provider: String -> shadowOf(manager).getLocationUpdateListeners(provider).isNotEmpty() }

        // Medium (the default) listens to the network provider only.
        app.post("getLocation", JSONObject().put("timeoutMs", 1000))
        app.until { listening(LocationManager.NETWORK_PROVIDER) }
        // The GPS fix is not heard, because only the network provider is listened to.
        app.host.giveFix(LocationManager.GPS_PROVIDER, 1.0, 2.0)
        // 1100 ms passes the 1000 ms timeout; the GPS fix is not used as a fallback, so the reply
        // is TIMEOUT.
        app.host.pass(1100)
        assertEquals("TIMEOUT", app.reply().code())
        // The listener is removed after the timeout.
        assertFalse(listening(LocationManager.NETWORK_PROVIDER))

        // Given before the call, this fix becomes the network provider's last known location.
        app.host.giveFix(LocationManager.NETWORK_PROVIDER, 3.0, 4.0)
        app.post("getLocation", JSONObject().put("accuracy", "medium").put("timeoutMs", 500))
        app.until { listening(LocationManager.NETWORK_PROVIDER) }
        // 600 ms passes the 500 ms timeout, and the reply is that last known fix with lat 3.0
        // instead of TIMEOUT.
        app.host.pass(600)
        assertEquals(3.0, app.reply().result().getDouble("lat"), 0.0)

        // Low listens passively, hearing other providers' fixes.
        app.post("getLocation", JSONObject().put("accuracy", "low").put("timeoutMs", 5000))
        app.until { listening(LocationManager.PASSIVE_PROVIDER) }
        app.host.giveFix(LocationManager.GPS_PROVIDER, 5.0, 6.0)
        assertEquals(5.0, app.reply().result().getDouble("lat"), 0.0)
        // After answering, the passive listener is removed too.
        assertFalse(listening(LocationManager.PASSIVE_PROVIDER))
    }
}
