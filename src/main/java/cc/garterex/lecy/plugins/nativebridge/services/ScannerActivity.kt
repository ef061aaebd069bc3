// android.hardware.Camera (deprecated) is used because its preview callback is what the host feeds.
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-screen barcode scanner: shows the back camera's preview and decodes its NV21 frames with
 * ZXing. Started for a result by ScannerService with extras "formats" (ML Kit-style bit mask,
 * 0 = all) and "multi". Returns extra "results", a JSON array of {"value", "format"} items, where
 * "format" uses the names ScannerService accepts ("qr", "ean13", ...).
 * Single mode finishes with the first code; multi mode collects distinct codes until closed.
 */
class ScannerActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    companion object {
        /** ML Kit bit, ZXing format, and the name reported back (as ScannerService spells it). */
        private val FORMATS = listOf(
            Triple(0x0001, BarcodeFormat.CODE_128, "code128"),
            Triple(0x0002, BarcodeFormat.CODE_39, "code39"),
            Triple(0x0004, BarcodeFormat.CODE_93, "code93"),
            Triple(0x0008, BarcodeFormat.CODABAR, "codabar"),
            Triple(0x0010, BarcodeFormat.DATA_MATRIX, "datamatrix"),
            Triple(0x0020, BarcodeFormat.EAN_13, "ean13"),
            Triple(0x0040, BarcodeFormat.EAN_8, "ean8"),
            Triple(0x0080, BarcodeFormat.ITF, "itf"),
            Triple(0x0100, BarcodeFormat.QR_CODE, "qr"),
            Triple(0x0200, BarcodeFormat.UPC_A, "upca"),
            Triple(0x0400, BarcodeFormat.UPC_E, "upce"),
            Triple(0x0800, BarcodeFormat.PDF_417, "pdf417"),
            Triple(0x1000, BarcodeFormat.AZTEC, "aztec"),
        )

        /** The scanner on screen; bridge calls arrive on the plugin thread, hence volatile. */
        @Volatile
        private var active: ScannerActivity? = null

        fun hasActiveSession(): Boolean = active != null

        /** New torch state, or null when no scanner is open or its camera has no torch. */
        fun toggleTorch(): Boolean? = active?.switchTorch()

        /** Closes the open scanner, returning the codes collected so far. */
        fun stopScanning() {
            active?.let { it.runOnUiThread { it.finishWithResults() } }
        }
    }

    private val reader = MultiFormatReader()
    private var multi = false
    private lateinit var surfaceView: SurfaceView
    private var surfaceReady = false
    private var camera: Camera? = null

    /** Distinct (value, format name) pairs in the order they were first seen. */
    private val found = LinkedHashSet<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        multi = intent.getBooleanExtra("multi", false)
        val mask = intent.getIntExtra("formats", 0)
        val wanted = FORMATS.filter { mask == 0 || (mask and it.first) != 0 }.map { it.second }
        reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to wanted))

        surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)
        val close = Button(this).apply {
            text = "Close"
            setOnClickListener { close() }
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surfaceView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(close, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        })
        active = this
    }

    override fun onResume() {
        super.onResume()
        // open() gives null when the device has no back-facing camera; then nothing is scanned.
        camera = Camera.open()?.apply {
            setDisplayOrientation(90) // back sensors are mounted landscape; the scanner is portrait
            setPreviewCallback(this@ScannerActivity)
        }
        if (surfaceReady) startPreview()
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    /** Every way out ends the session, so bridge calls stop reaching a closing scanner. */
    override fun finish() {
        if (active === this) active = null
        super.finish()
    }

    override fun onDestroy() {
        if (active === this) active = null
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    private fun startPreview() {
        camera?.apply {
            setPreviewDisplay(surfaceView.holder)
            startPreview()
        }
    }

    /** Frames arrive on the main thread (the camera was opened there), in the preview size. */
    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        if (isFinishing) return
        val size = cam.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return // no code in this frame
        } finally {
            reader.reset()
        }
        val name = FORMATS.first { it.second == result.barcodeFormat }.third
        found.add(result.text to name)
        if (!multi) finishWithResults()
    }

    override fun onBackPressed() = close()

    /** The user closing: multi mode returns what it collected, single mode cancels. */
    private fun close() {
        if (multi) finishWithResults() else finish()
    }

    private fun finishWithResults() {
        if (isFinishing) return
        val results = JSONArray()
        found.forEach { (value, format) -> results.put(JSONObject().put("value", value).put("format", format)) }
        setResult(RESULT_OK, Intent().putExtra("results", results.toString()))
        finish()
    }

    private fun switchTorch(): Boolean? {
        val cam = camera ?: return null
        val params = cam.parameters
        if (params.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) != true) return null
        val on = params.flashMode != Camera.Parameters.FLASH_MODE_TORCH
        params.flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        cam.parameters = params
        return on
    }
}
