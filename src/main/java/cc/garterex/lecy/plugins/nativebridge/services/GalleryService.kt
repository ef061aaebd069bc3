package cc.garterex.lecy.plugins.nativebridge.services

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Saves an image into the shared gallery (MediaStore.Images, under Pictures/). The image comes
 * from a registered file ("fileId") or from inline "base64" data, bare or as a data: URL.
 */
class GalleryService(private val context: Context) {

    fun saveToGallery(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val fileId = params.optString("fileId", "")
        val base64 = params.optString("base64", "")
        val bytes: ByteArray
        val mimeType: String
        val extension: String
        val mimeMap = MimeTypeMap.getSingleton()
        try {
            if (fileId.isNotBlank()) {
                val path = FileHandleRegistry.resolve(fileId)
                if (path == null) {
                    cb(BridgeResponse.error(id, "NOT_FOUND", "Unknown fileId: $fileId"))
                    return
                }
                val file = File(path)
                bytes = file.readBytes()
                extension = file.extension.lowercase(Locale.ROOT).ifBlank { "jpg" }
                mimeType = mimeMap.getMimeTypeFromExtension(extension) ?: "image/jpeg"
            } else if (base64.isNotBlank()) {
                // "data:image/png;base64,AAAA" gives image/png; bare base64 is taken as JPEG.
                mimeType = if (base64.startsWith("data:")) {
                    base64.substringAfter("data:").substringBefore(';')
                } else {
                    "image/jpeg"
                }
                extension = mimeMap.getExtensionFromMimeType(mimeType) ?: "jpg"
                bytes = Base64.decode(base64.substringAfter(','), Base64.DEFAULT)
            } else {
                cb(BridgeResponse.error(id, "INVALID_PARAMS", "fileId or base64 is required"))
                return
            }

            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.$extension")
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("MediaStore refused the image")
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: throw IllegalStateException("Cannot write to $uri")
            cb(BridgeResponse.success(id, JSONObject().apply {
                put("saved", true)
                put("uri", uri.toString())
            }))
        } catch (e: Exception) {
            // Unreadable files, bad base64 and MediaStore failures all end here.
            cb(BridgeResponse.error(id, "SAVE_ERROR", e.message ?: "Failed to save image"))
        }
    }
}
