@file:Suppress("DEPRECATION")

package cc.garterex.lecy.console

import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.garterex.lecy.plugins.nativebridge.services.ScannerActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.io.File

/**
 * The device's back camera: Robolectric's camera, remembered when an app asks it for preview
 * frames so the host can hand it some, with a torch unless [torch] is false.
 */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    companion object {
        var torch = true
        var opened: DeviceCamera? = null
    }

    /** The camera's settings, offering the torch when the device has one. */
    @Implementation
    override fun getParameters(): Camera.Parameters = super.getParameters().also {
        shadowOf(it).setSupportedFlashModes(*if (torch) arrayOf(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH) else emptyArray())
    }

    /** The camera an app wants frames from is the one the host feeds. */
    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        opened = this
    }

    val previewSize: Camera.Size get() = getParameters().previewSize
}

/** The scanner on screen and the intent MainActivity started it with. */
private var scanner: ActivityController<ScannerActivity>? = null
private var scannerRequest: Intent? = null

/**
 * Opens the ScannerActivity that MainActivity started for a result, as the OS would, on a camera
 * with or without a torch, and creates its preview surface.
 */
fun LecyHost.openScanner(torch: Boolean = true): String {
    // The permission prompt is an activity for a result too; it stays listed under the scanner.
    if (pendingActivity()?.component?.className != ScannerActivity::class.java.name) return "no scanner was started"
    val started = shadowOf(activity).getNextStartedActivityForResult()
    DeviceCamera.torch = torch
    val controller = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup()
    scanner = controller
    scannerRequest = started.intent
    val holder = shadowOf(views(controller.get().window.decorView).filterIsInstance<SurfaceView>().first()).fakeSurfaceHolder
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    settle()
    return "scanner open, camera previewing ${DeviceCamera.opened?.isPreviewing}"
}

/**
 * The camera sees [text] encoded as [format] by ZXing's writer, centred on white (or nothing but
 * white when [text] is null): one NV21 preview frame of the camera's preview size.
 */
fun LecyHost.scanFrame(text: String?, format: BarcodeFormat = BarcodeFormat.QR_CODE): String {
    val camera = DeviceCamera.opened ?: return "no camera"
    if (!camera.isPreviewing || camera.isReleased) return "camera not previewing"
    val size = camera.previewSize
    val w = size.width
    val h = size.height
    // Luminance plane white, then the interleaved chroma plane neutral.
    val frame = ByteArray(w * h * 3 / 2) { if (it < w * h) 255.toByte() else 128.toByte() }
    if (text != null) {
        val square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.AZTEC
        val code = MultiFormatWriter().encode(text, format, w * 2 / 3, if (square) h * 2 / 3 else h / 3)
        val left = (w - code.width) / 2
        val top = (h - code.height) / 2
        for (y in 0 until code.height) for (x in 0 until code.width) {
            if (code[x, y]) frame[(top + y) * w + left + x] = 0
        }
    }
    camera.invokePreviewCallback(frame)
    settle()
    return returnScanner()
}

/** The user presses back on the scanner. */
fun LecyHost.scannerBack(): String {
    scanner?.get()?.onBackPressed() ?: return "no scanner"
    settle()
    return returnScanner()
}

/** The user taps the scanner's Close button. */
fun LecyHost.scannerClose(): String {
    val open = scanner?.get() ?: return "no scanner"
    views(open.window.decorView).filterIsInstance<Button>().first().performClick()
    settle()
    return returnScanner()
}

/** Once the scanner has finished, the OS hands its result to MainActivity and destroys it. */
fun LecyHost.returnScanner(): String {
    val controller = scanner ?: return "no scanner"
    val finished = controller.get()
    if (!finished.isFinishing) return "scanner open"
    controller.pause()
    val code = shadowOf(finished).resultCode
    val data = shadowOf(finished).resultIntent
    shadowOf(activity).receiveResult(scannerRequest, code, data)
    controller.stop().destroy()
    scanner = null
    settle()
    return "scanner returned $code ${data?.getStringExtra("results")}"
}

/**
 * Console form: `do` is open (torch), frame (text, format: a ZXing name), back, close, screenshot
 * (file) or return.
 */
fun LecyHost.scanner(step: JSONObject): String = when (step.optString("do", "return")) {
    "open" -> openScanner(step.optBoolean("torch", true))
    "screenshot" -> scanner?.get()?.let { screenshot(File(step.getString("file")), it); "scanner shown" } ?: "no scanner"
    "frame" -> scanFrame(step.optString("text").ifEmpty { null }, BarcodeFormat.valueOf(step.optString("format", "QR_CODE")))
    "back" -> scannerBack()
    "close" -> scannerClose()
    else -> returnScanner()
}

/** The location provider [provider] gets a fix, which also becomes its last known location. */
fun LecyHost.giveFix(provider: String, lat: Double, lng: Double, accuracy: Float = 10f) {
    // The app asks its activity's LocationManager; each context has its own.
    val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(manager).simulateLocation(Location(provider).apply {
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    settle()
}

private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
