package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Runtime permission requests for the bridge routes. Each request gets its own request code from
 * [FIRST_CODE]..[LAST_CODE], a 16-bit range apart from Capacitor's codes; the hosting activity
 * forwards onRequestPermissionsResult for codes in that range to [handlePermissionResult].
 */
class PermissionHelper(private val activity: Activity) {

    companion object {
        private const val FIRST_CODE = 0x4E00
        private const val LAST_CODE = 0x4EFF
    }

    private val pending = ConcurrentHashMap<Int, (Boolean) -> Unit>()
    private var nextCode = FIRST_CODE

    /** Calls back at once when already granted; otherwise after the user answers the prompt. */
    fun checkAndRequest(permission: String, callback: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        // Codes wrap around within the range.
        val code = synchronized(this) {
            nextCode.also { nextCode = if (it == LAST_CODE) FIRST_CODE else it + 1 }
        }
        pending[code] = callback
        activity.runOnUiThread { ActivityCompat.requestPermissions(activity, arrayOf(permission), code) }
    }

    /** An empty result (the request was interrupted) counts as denied. */
    fun handlePermissionResult(requestCode: Int, grantResults: IntArray) {
        val callback = pending.remove(requestCode) ?: return
        callback(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    fun isInRange(requestCode: Int): Boolean = requestCode in FIRST_CODE..LAST_CODE
}
