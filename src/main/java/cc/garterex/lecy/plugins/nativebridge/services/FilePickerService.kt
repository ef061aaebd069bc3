/*
 * Lets the user pick one or more documents with the system document picker, copies each one into a
 * cache subfolder, registers the copy and reports its metadata as JSON. pickFile stores the
 * request id and callback, then launches the picker. The host activity must forward its result to
 * handleActivityResult, which takes and clears the stored state, collects the chosen URIs and
 * builds one file object per URI. Only one pick can be pending: a second pickFile before the
 * result arrives replaces the first id and callback, so the first request is never answered. A
 * cancelled pick is reported as success with an empty files array.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FilePickerService(private val activity: Activity) {

    private var pendingId: String? = null
    /**
     * Set together with pendingId in pickFile and cleared together in clearState, so both are
     * either present or absent.
     */
    private var pendingCompletion: ((JSONObject) -> Unit)? = null

    fun pickFile(
        id: String,
        params: JSONObject,
        completion: (JSONObject) -> Unit
    ) {
        val allowMultiple = params.optBoolean("allowMultiple", false)
        // A missing array falls back to the wildcard type, blank entries are dropped, and an
        // all-blank list also becomes the wildcard. For example, ["image/png", ""] becomes
        // ["image/png"].
        val mimeTypesArr = params.optJSONArray("mimeTypes") ?: JSONArray().apply { put("*/*") }
        val mimeTypes = (0 until mimeTypesArr.length())
            .mapNotNull { mimeTypesArr.optString(it).takeIf { s -> s.isNotBlank() } }
            .ifEmpty { listOf("*/*") }

        try {
            pendingId = id
            pendingCompletion = completion

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                if (allowMultiple) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                // With several types, the intent type must be the wildcard and the real list goes
                // in EXTRA_MIME_TYPES. A single type is set directly.
                if (mimeTypes.size > 1) {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                } else {
                    type = mimeTypes.first()
                }
            }
            activity.startActivityForResult(intent, RC_PICK_FILE)
        } catch (e: Exception) {
            // The state is cleared so that a later picker result is not matched to this failed
            // request.
            clearState()
            completion(
                BridgeResponse.error(
                    id,
                    "PICKER_ERROR",
                    e.message ?: "Failed to open file picker"
                )
            )
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != RC_PICK_FILE) return

        val id = pendingId
        val completion = pendingCompletion
        // The state is cleared before any work, so a repeated or stray result finds nothing
        // pending and is only logged.
        clearState()

        if (id == null || completion == null) {
            Log.w(TAG, "No pending pick state")
            return
        }

        val uris = mutableListOf<Uri>()
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            // User cancelled — return empty list
        } else {
            val clipData = data.clipData
            // Multiple selections arrive in clipData, and a single selection arrives in data.
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    uris.add(clipData.getItemAt(i).uri)
                }
            } else {
                data.data?.let { uris.add(it) }
            }
        }

        val resolver = activity.contentResolver
        val filesArr = JSONArray()
        for (uri in uris) {
            // Each URI is handled in its own try block, so one unreadable file is logged and left
            // out while the rest are still returned.
            try {
                filesArr.put(buildFileObject(uri, resolver))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read uri=$uri: ${e.message}")
            }
        }

        completion(
            BridgeResponse.success(
                id,
                JSONObject().apply { put("files", filesArr) }
            )
        )
    }

    private fun buildFileObject(uri: Uri, resolver: ContentResolver): JSONObject {
        var displayName = ""
        var size = 0L
        var lastModified = 0L

        // A column that is absent or null keeps its default: an empty name, a size of 0 or a
        // lastModified of 0.
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                val modIdx = cursor.getColumnIndex("last_modified")
                if (nameIdx >= 0) displayName = cursor.getString(nameIdx) ?: ""
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
                if (modIdx >= 0 && !cursor.isNull(modIdx)) lastModified = cursor.getLong(modIdx)
            }
        }

        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        // The extension is everything after the last dot, or empty if there is no dot. For
        // example, "a.tar.gz" gives "gz".
        val extension = displayName.substringAfterLast('.', "")

        // Copy file into app cache so it can be served from a local path
        val cacheDir = File(activity.cacheDir, "picked-files")
        cacheDir.mkdirs()
        // Only the last path segment of the name is kept, so "dir/b.txt" becomes "b.txt". The UUID
        // prefix keeps two picks with the same name from overwriting each other.
        val localName = File(displayName).name
        val cacheFile = File(cacheDir, "${UUID.randomUUID()}_$localName")
        // The copy is refused unless its resolved location lies directly inside picked-files.
        if (cacheFile.canonicalFile.parentFile != cacheDir.canonicalFile) {
            throw IllegalStateException("Invalid file name")
        }
        // A null stream throws, and handleActivityResult then skips this file.
        resolver.openInputStream(uri)?.use { input ->
            cacheFile.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("Cannot read file")

        val previewUrl = "https://localhost/_capacitor_file_" + cacheFile.absolutePath
        // The returned fileId is what FileUploadService later resolves back to this cached path.
        val fileId = FileHandleRegistry.register(cacheFile.absolutePath, previewUrl)

        return JSONObject().apply {
            put("fileId", fileId)
            put("previewUrl", previewUrl)
            put("name", displayName)
            put("size", size)
            put("mimeType", mimeType)
            put("extension", extension)
            put("lastModified", lastModified)
        }
    }

    private fun clearState() {
        pendingId = null
        pendingCompletion = null
    }

    companion object {
        private const val TAG = "FilePickerService"
        const val RC_PICK_FILE = 9003
    }
}
