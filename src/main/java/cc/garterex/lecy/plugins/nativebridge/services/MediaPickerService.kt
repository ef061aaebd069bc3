/*
 * Launches the system image picker, media picker or camera for a single pending request and turns
 * the result, which the hosting Activity forwards to handleActivityResult, into a JSON "files"
 * list passed to the stored completion. A launch method first records the id, completion and
 * size/quality options in instance fields, and the result handler reads them and clears them.
 * Picked images and camera photos are decoded, scaled down to fit maxWidth by maxHeight and
 * re-encoded as JPEG. Videos are copied unchanged and compressed only when over the upload limit.
 * Every output file lands in the cache directory and is registered with FileHandleRegistry.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media Picker Service
 * Picks images and videos through the system picker intent
 * and captures photos through the system camera intent.
 */
class MediaPickerService(private val activity: Activity) {

    /**
     * handleActivityResult routes a result only by these values, so any other request in the
     * hosting Activity that used the same code would be treated as a result here.
     */
    companion object {
        private const val TAG = "MediaPickerService"
        const val RC_PICK_IMAGE = 9002
        const val RC_TAKE_PHOTO = 9003
        const val RC_PICK_MEDIA = 9004
    }

    // Pending request state (we deliver results asynchronously via onActivityResult)
    private var pendingCompletion: ((JSONObject) -> Unit)? = null
    /**
     * Only one request is tracked at a time; starting a new one replaces the previous id and
     * completion, so the earlier caller is never answered.
     */
    private var pendingId: String? = null
    private var pendingCameraFile: File? = null
    /**
     * These are overwritten by storeParams at the start of each request and read later when the
     * result is processed.
     */
    private var maxWidth = 1024
    private var maxHeight = 1024
    private var quality = 80

    /**
     * The completion runs later from handlePickResult. If launching the picker throws, it runs at
     * once with PICKER_ERROR, and the pending state is cleared so no stale completion remains.
     */
    fun pickImage(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        storeParams(params)
        pendingId = id
        pendingCompletion = completion

        try {
            val allowMultiple = params.optBoolean("allowMultiple", false)

            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .apply {
                    type = "image/*"
                    if (allowMultiple) {
                        // With several selections the picker returns the items in clipData, which
                        // handlePickResult reads before falling back to data.data.
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }
            activity.startActivityForResult(intent, RC_PICK_IMAGE)
        } catch (e: Exception) {
            clearState()
            completion(BridgeResponse.error(id, "PICKER_ERROR", e.message ?: "Failed to open image picker"))
        }
    }

    fun pickMedia(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        storeParams(params)
        pendingId = id
        pendingCompletion = completion

        try {
            // "image" and "video" narrow the picker; any other value, including the default "all",
            // takes the else branch.
            val mediaType = params.optString("mediaType", "all")

            val intent: Intent
            when (mediaType) {
                "image" -> {
                    intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                        type = "image/*"
                    }
                }
                "video" -> {
                    intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).apply {
                        type = "video/*"
                    }
                }
                else -> {
                    // "all" - use generic multi-type picker
                    intent = Intent(Intent.ACTION_PICK, MediaStore.Files.getContentUri("external")).apply {
                        type = "*/*"
                        // The wildcard type alone would allow any file; EXTRA_MIME_TYPES limits
                        // the choice to images and videos.
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    }
                }
            }

            activity.startActivityForResult(intent, RC_PICK_MEDIA)
        } catch (e: Exception) {
            clearState()
            completion(BridgeResponse.error(id, "PICKER_ERROR", e.message ?: "Failed to open media picker"))
        }
    }

    /**
     * Pending state is stored only after getUriForFile succeeds. If it throws, the catch clears
     * state and reports CAMERA_ERROR.
     */
    fun takePhoto(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        storeParams(params)

        try {
            val photoDir = File(activity.cacheDir, "camera")
            photoDir.mkdirs()
            // A random UUID name keeps repeated captures from overwriting one another in the
            // shared camera folder.
            val photoFile = File(photoDir, "${UUID.randomUUID()}_camera.jpg")

            // The authority must match a FileProvider that the app declares. EXTRA_OUTPUT makes
            // the camera app write the full-size image to this file.
            val photoUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                photoFile,
            )

            pendingId = id
            pendingCompletion = completion
            pendingCameraFile = photoFile

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // Without these grants the external camera app could not write through the content
                // URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivityForResult(intent, RC_TAKE_PHOTO)
        } catch (e: Exception) {
            clearState()
            completion(BridgeResponse.error(id, "CAMERA_ERROR", e.message ?: "Failed to open camera"))
        }
    }

    /**
     * Called from the hosting Activity's onActivityResult
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Unknown request codes are ignored and leave any pending state untouched.
        when (requestCode) {
            RC_PICK_IMAGE -> handlePickResult(resultCode, data, videoAllowed = false)
            RC_PICK_MEDIA -> handlePickResult(resultCode, data, videoAllowed = true)
            RC_TAKE_PHOTO -> handleTakePhotoResult(resultCode)
        }
    }

    private fun handlePickResult(resultCode: Int, data: Intent?, videoAllowed: Boolean) {
        // The pending state is copied and cleared before the background work starts, so a request
        // launched meanwhile keeps its own state. A result with nothing pending returns silently.
        val completion = pendingCompletion
        val id = pendingId
        clearState()

        if (completion == null || id == null) return

        // Cancelling, or getting no data back, counts as success with an empty files array rather
        // than as an error.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            val result = JSONObject().apply { put("files", JSONArray()) }
            completion(BridgeResponse.success(id, result))
            return
        }

        // Collect all URIs (supports single + multi-select from ClipData)
        val uris = mutableListOf<Uri>()
        // If clipData and data.data are both null, the list stays empty and the caller gets
        // success with no files.
        val clipData = data.clipData
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                uris.add(clipData.getItemAt(i).uri)
            }
        } else {
            data.data?.let { uris.add(it) }
        }

        // Process images off the main thread
        Thread {
            // Decoding and copying run on a new thread, so for picks the completion is invoked off
            // the main thread.
            val files = JSONArray()
            val resolver = activity.contentResolver

            for (uri in uris) {
                try {
                    val rawMime = resolver.getType(uri) ?: "application/octet-stream"
                    // Only the RC_PICK_MEDIA flow treats videos as videos. In the image flow a
                    // video URI goes to buildImageObject, fails to decode, and is logged and
                    // skipped.
                    val isVideo = videoAllowed && rawMime.startsWith("video/")
                    val fileObj = if (isVideo) buildVideoObject(uri, resolver, rawMime) else buildImageObject(uri, resolver)
                    files.put(fileObj)
                } catch (e: FileTooLargeException) {
                    completion(BridgeResponse.error(id, "FILE_TOO_LARGE", e.message ?: "Video exceeds 90MB limit"))
                    return@Thread
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to read uri=$uri: ${e.message}")
                }
            }

            val result = JSONObject().apply { put("files", files) }
            completion(BridgeResponse.success(id, result))
        }.start()
    }

    /**
     * The data Intent is not needed because the image was written to the EXTRA_OUTPUT file. Any
     * result code other than RESULT_CANCELED is handled as a capture.
     */
    private fun handleTakePhotoResult(resultCode: Int) {
        val completion = pendingCompletion
        val id = pendingId
        val cameraFile = pendingCameraFile
        clearState()

        if (completion == null || id == null) return

        if (resultCode == Activity.RESULT_CANCELED) {
            val result = JSONObject().apply { put("files", JSONArray()) }
            completion(BridgeResponse.success(id, result))
            return
        }

        // The camera app may return without having written the file, so existence is checked
        // before decoding.
        if (cameraFile == null || !cameraFile.exists()) {
            completion(BridgeResponse.error(id, "CAMERA_ERROR", "Camera file is unavailable"))
            return
        }

        try {
            val bitmap = BitmapFactory.decodeFile(cameraFile.absolutePath)
                ?: throw IllegalStateException("Failed to decode camera image")
            val resized = resizeBitmapIfNeeded(bitmap)
            val outputStream = ByteArrayOutputStream()
            resized.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            val jpegData = outputStream.toByteArray()
            // createScaledBitmap returns a new bitmap only when scaling happened, so the scaled
            // copy is recycled only then. The original is recycled after compress has finished
            // with it.
            if (resized != bitmap) resized.recycle()
            bitmap.recycle()

            // For example "3f2a_camera.jpg" stays "3f2a_camera.jpg". The target gets a further
            // UUID prefix, so it is a new file and the raw capture can then be deleted.
            val baseName = cameraFile.name.substringBeforeLast('.') + ".jpg"
            val targetDir = File(activity.cacheDir, "camera")
            targetDir.mkdirs()
            val targetFile = File(targetDir, "${UUID.randomUUID()}_$baseName")
            targetFile.writeBytes(jpegData)
            val webAccessPath = "https://localhost/_capacitor_file_${targetFile.absolutePath}"
            val fileId = FileHandleRegistry.register(targetFile.absolutePath, webAccessPath)
            if (cameraFile.absolutePath != targetFile.absolutePath) {
                cameraFile.delete()
            }

            val files = JSONArray().apply {
                put(JSONObject().apply {
                    put("fileId", fileId)
                    put("name", baseName)
                    put("path", webAccessPath)
                    put("mimeType", "image/jpeg")
                    // This is the byte count of the re-encoded JPEG, not of the original capture.
                    put("size", jpegData.size)
                })
            }
            completion(BridgeResponse.success(id, JSONObject().apply { put("files", files) }))
        } catch (e: Exception) {
            completion(BridgeResponse.error(id, "CAMERA_ERROR", e.message ?: "Failed to process camera image"))
        }
    }

    /**
     * The returned entry carries the JPEG as base64 and a registered cache copy, while "path"
     * keeps the original content URI. A display name "IMG_1.png" becomes "IMG_1.jpg"; an empty
     * name becomes "picked_image.jpg".
     */
    private fun buildImageObject(uri: Uri, resolver: ContentResolver): JSONObject {
        val resolvedName = queryDisplayName(uri, resolver)

        // Load bitmap
        val inputStream = resolver.openInputStream(uri)
            ?: throw IllegalStateException("Failed to decode image")
        // decodeStream returns null for data it cannot decode, and both null cases throw so
        // handlePickResult logs the URI and skips it.
        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalStateException("Failed to decode image")

        // Resize if needed
        val resized = resizeBitmapIfNeeded(bitmap)

        // Compress to JPEG
        val outputStream = ByteArrayOutputStream()
        resized.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        val jpegData = outputStream.toByteArray()

        // Recycle bitmaps to avoid memory leak
        if (resized != bitmap) resized.recycle()
        bitmap.recycle()

        // NO_WRAP leaves out line breaks, so the string goes into JSON as a single line.
        val base64 = Base64.encodeToString(jpegData, Base64.NO_WRAP)
        val fileName = if (resolvedName.isNotEmpty()) {
            "${resolvedName.substringBeforeLast('.')}.jpg"
        } else {
            "picked_image.jpg"
        }

        // Write to cache directory for WebView access via Capacitor file URL
        val targetDir = File(activity.cacheDir, "picked-images")
        targetDir.mkdirs()
        val targetFile = File(targetDir, "${UUID.randomUUID()}_$fileName")
        targetFile.writeBytes(jpegData)

        val webAccessPath = "https://localhost/_capacitor_file_${targetFile.absolutePath}"
        val fileId = FileHandleRegistry.register(targetFile.absolutePath, webAccessPath)

        return JSONObject().apply {
            put("fileId", fileId)
            put("path", uri.toString())
            put("name", fileName)
            put("size", jpegData.size)
            put("mimeType", "image/jpeg")
            put("base64", base64)
        }
    }

    /**
     * The video bytes are not altered unless the copy exceeds the limit, and the display name is
     * kept as given.
     */
    private fun buildVideoObject(uri: Uri, resolver: ContentResolver, mimeType: String): JSONObject {
        val resolvedName = queryDisplayName(uri, resolver)
        val fileName = if (resolvedName.isNotEmpty()) resolvedName else "picked_video.mp4"

        // Copy video to cache directory
        val targetDir = File(activity.cacheDir, "picked-videos")
        targetDir.mkdirs()
        var targetFile = File(targetDir, "${UUID.randomUUID()}_$fileName")
        var targetMimeType = mimeType

        resolver.openInputStream(uri)?.use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalStateException("Failed to read video")

        // Check size limit (90MB)
        val maxSizeBytes = VideoCompressorService.MAX_UPLOAD_SIZE
        // The first copy is deleted whether or not compression works. The compressed file is kept
        // only if compress reports success and the result fits the limit; otherwise it is deleted
        // and FileTooLargeException is thrown.
        if (targetFile.length() > maxSizeBytes) {
            Log.d(TAG, "Video ${targetFile.length()} bytes exceeds limit, compressing...")
            val compressedFile = File(targetDir, "${UUID.randomUUID()}_c_$fileName")
            val success = VideoCompressorService().compress(targetFile, compressedFile)
            targetFile.delete() // Remove original

            if (success && compressedFile.length() <= maxSizeBytes) {
                targetFile = compressedFile
                targetMimeType = "video/mp4"
            } else {
                compressedFile.delete() // Clean up bad compressed file
                throw FileTooLargeException("Video is too large (max 90MB after compression)")
            }
        }

        // A compressed video is MP4; one copied unchanged keeps the type it was picked with.
        val webAccessPath = "https://localhost/_capacitor_file_${targetFile.absolutePath}"
        val fileId = FileHandleRegistry.register(targetFile.absolutePath, webAccessPath)

        return JSONObject().apply {
            put("fileId", fileId)
            put("path", uri.toString())
            put("name", fileName)
            // This is the size of the file actually registered, so it is the compressed size when
            // compression ran.
            put("size", targetFile.length())
            put("mimeType", targetMimeType)
        }
    }

    /**
     * A distinct exception type lets handlePickResult report FILE_TOO_LARGE instead of skipping
     * the file like other read errors.
     */
    class FileTooLargeException(message: String) : Exception(message)

    /**
     * Reads DISPLAY_NAME from the first row. The result is empty when the query returns null, has
     * no rows or lacks that column, and it then goes through toLeafFileName.
     */
    private fun queryDisplayName(uri: Uri, resolver: ContentResolver): String {
        return resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use ""
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0) cursor.getString(index).orEmpty() else ""
        }.orEmpty().let { toLeafFileName(it) }
    }

    private fun toLeafFileName(name: String): String {
        // Keeps only the text after the last '/' or '\' and drops NUL characters, so "a/b\\c.jpg"
        // becomes "c.jpg". This keeps the name a single segment when it is appended to cache
        // paths.
        val leaf = name.substringAfterLast('/').substringAfterLast('\\').replace("\u0000", "")
        return if (leaf == "." || leaf == "..") "" else leaf
    }

    private fun resizeBitmapIfNeeded(bitmap: Bitmap): Bitmap {
        // When both sides are within the limits, the same bitmap is returned, which callers detect
        // by reference comparison.
        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) return bitmap

        val widthRatio = maxWidth.toFloat() / bitmap.width
        val heightRatio = maxHeight.toFloat() / bitmap.height
        // The smaller ratio keeps the aspect ratio. For 4000x3000 with 1024 limits, the ratios are
        // 0.256 and about 0.341, giving 0.256 and a 1024x768 result.
        val ratio = minOf(widthRatio, heightRatio)

        val newWidth = (bitmap.width * ratio).toInt()
        val newHeight = (bitmap.height * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * Missing keys fall back to the defaults, so values from an earlier request never carry over.
     */
    private fun storeParams(params: JSONObject) {
        maxWidth = params.optInt("maxWidth", 1024)
        maxHeight = params.optInt("maxHeight", 1024)
        quality = params.optInt("quality", 80)
    }

    /**
     * Called before any completion is invoked, so a result delivered twice finds no pending
     * request.
     */
    private fun clearState() {
        pendingCompletion = null
        pendingId = null
        pendingCameraFile = null
    }
}
