/*
 * Bridges scan requests to ScannerActivity and returns its scan results as JSON bridge responses.
 * start turns the requested format names into a bit mask, stores the call id and completion, and
 * launches the activity for a result. handleActivityResult later takes that stored pair, clears it
 * and answers with a results array. Only one scan can be pending, since a second start replaces
 * the stored pair. toggleTorch and stop act on the running session through ScannerActivity's
 * static calls and answer at once.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service for barcode/QR code scanning through ScannerActivity.
 */
class ScannerService(private val activity: Activity) {
    companion object {
        /**
         * Request code passed to startActivityForResult; handleActivityResult ignores every result
         * whose code differs from it.
         */
        const val RC_SCANNER = 9010
    }

    /**
     * Set together with pendingId by start and read once by handleActivityResult, which clears
     * both.
     */
    private var pendingCompletion: ((JSONObject) -> Unit)? = null
    private var pendingId: String? = null

    /**
     * Launches ScannerActivity with the requested formats and multi-scan flag.
     */
    fun start(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A missing or empty array becomes mask 0, and multi defaults to false when the key is
        // absent.
        val formats = parseFormats(params.optJSONArray("formats"))
        val multi = params.optBoolean("multi", false)

        pendingId = id
        pendingCompletion = completion

        val intent = Intent(activity, ScannerActivity::class.java).apply {
            putExtra("formats", formats)
            putExtra("multi", multi)
        }
        activity.startActivityForResult(intent, RC_SCANNER)
    }

    /**
     * Toggles the torch of the active scanner session.
     */
    fun toggleTorch(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // A null return means the torch could not be toggled. The error reason then depends on
        // whether a session exists: a missing session reports NO_ACTIVE_SESSION and a live one
        // reports TORCH_UNAVAILABLE.
        val enabled = ScannerActivity.toggleTorch()
        if (enabled == null) {
            val reason = if (ScannerActivity.hasActiveSession()) "TORCH_UNAVAILABLE" else "NO_ACTIVE_SESSION"
            completion(BridgeResponse.error(id, reason, "Unable to toggle torch"))
            return
        }
        completion(BridgeResponse.success(id, JSONObject().apply {
            put("enabled", enabled)
        }))
    }

    /**
     * Stops the active scanner session.
     */
    fun stop(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        if (!ScannerActivity.hasActiveSession()) {
            completion(BridgeResponse.error(id, "NO_ACTIVE_SESSION", "No active scanner session"))
            return
        }
        ScannerActivity.stopScanning()
        completion(BridgeResponse.success(id, JSONObject()))
    }

    /**
     * Delivers the ScannerActivity result to the pending caller.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != RC_SCANNER) return
        val id = pendingId
        val completion = pendingCompletion
        // State is cleared before the null check and before answering, so a later result cannot
        // invoke the same completion again.
        clearState()
        if (id == null || completion == null) return

        // A cancelled scan is reported as success with an empty results array, not as an error.
        if (resultCode == Activity.RESULT_CANCELED) {
            completion(BridgeResponse.success(id, JSONObject().apply {
                put("results", JSONArray())
            }))
            return
        }

        // Null data or a missing extra falls back to an empty array.
        val resultsJson = data?.getStringExtra("results") ?: "[]"
        val resultsArray = JSONArray(resultsJson)

        completion(BridgeResponse.success(id, JSONObject().apply {
            put("results", resultsArray)
        }))
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private fun parseFormats(input: JSONArray?): Int {
        // 0 means all formats
        if (input == null || input.length() == 0) return 0

        // Names are matched case-insensitively and ORed in; for example ["QR", "ean13"] gives
        // 0x0100 | 0x0020 = 0x0120. Unknown names add nothing, so an array of only unknown names
        // also returns 0. "all" anywhere in the array returns 0 at once.
        var mask = 0
        for (i in 0 until input.length()) {
            when (input.optString(i).lowercase()) {
                "qr" -> mask = mask or 0x0100                   // QR_CODE
                "code128" -> mask = mask or 0x0001               // CODE_128
                "code39" -> mask = mask or 0x0002                // CODE_39
                "code93" -> mask = mask or 0x0004                // CODE_93
                "ean13" -> mask = mask or 0x0020                 // EAN_13
                "ean8" -> mask = mask or 0x0040                  // EAN_8
                "pdf417" -> mask = mask or 0x0800                // PDF417
                "upca" -> mask = mask or 0x0200                  // UPC_A
                "upce" -> mask = mask or 0x0400                  // UPC_E
                "itf" -> mask = mask or 0x0080                   // ITF
                "datamatrix" -> mask = mask or 0x0010            // DATA_MATRIX
                "aztec" -> mask = mask or 0x1000                 // AZTEC
                "all" -> return 0 // all formats
            }
        }
        return mask
    }

    private fun clearState() {
        pendingId = null
        pendingCompletion = null
    }
}
