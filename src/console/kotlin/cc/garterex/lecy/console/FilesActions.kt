package cc.garterex.lecy.console

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import cc.garterex.lecy.stubs.LocalServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files

/**
 * The device's MediaRecorder: like the real one it creates its output file when prepared, and on
 * stop it holds what the microphone heard ([heard], set by the `microphone` action).
 */
@Implements(MediaRecorder::class)
class DeviceMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        super.prepare()
        outputPath?.let { File(it).writeBytes(ByteArray(0)) }
    }

    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let { File(it).writeBytes(heard) }
    }

    companion object {
        @Volatile var heard = ByteArray(0)
    }
}

/**
 * A content provider of the device's, keeping its files in a folder of its own: the documents a
 * picker app hands out (`pick`) and the pictures the MediaStore keeps (`insert`, `gallery`).
 */
class DeviceFiles : ContentProvider() {

    class Entry(val file: File, val mime: String?, val values: ContentValues)

    val entries = LinkedHashMap<Uri, Entry>()
    private val dir: File by lazy { Files.createTempDirectory("lecy-device").toFile() }

    /** Hands out [file] (a copy, as another app's) under a new uri. */
    @Synchronized
    fun add(file: File): Uri {
        val uri = Uri.parse("content://$DOCUMENTS/document/${entries.size + 1}")
        val copy = File(dir, "${entries.size + 1}/${file.name}").apply { parentFile!!.mkdirs() }
        file.copyTo(copy)
        entries[uri] = Entry(copy, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension), ContentValues())
        return uri
    }

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val item = ContentUris.withAppendedId(uri, entries.size + 1L)
        val folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Pictures"
        val file = File(dir, "$folder/${row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}")
        file.parentFile!!.mkdirs()
        entries[item] = Entry(file, row.getAsString(MediaStore.MediaColumns.MIME_TYPE), row)
        return item
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "last_modified")).apply {
            entries[uri]?.let { addRow(arrayOf(it.file.name, it.file.length(), it.file.lastModified())) }
        }

    override fun getType(uri: Uri) = entries[uri]?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(entries[uri]?.file ?: throw FileNotFoundException(uri.toString()),
            ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val DOCUMENTS = "device.documents"

        /** The device's provider for [authority], installed on first use. */
        fun of(authority: String): DeviceFiles =
            ShadowContentResolver.getProvider(Uri.parse("content://$authority")) as? DeviceFiles
                ?: Robolectric.setupContentProvider(DeviceFiles::class.java, authority)
    }
}

/** A JPEG of [width]x[height]: colour bands and a diagonal, as a camera might take. */
fun madeJpeg(width: Int, height: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
    colors.forEachIndexed { i, color ->
        canvas.drawRect(width * i / 4f, 0f, width * (i + 1) / 4f, height.toFloat(), Paint().apply { this.color = color })
    }
    canvas.drawLine(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply { strokeWidth = 8f })
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** The microphone hears [file]: recordings stopped from now on hold its bytes. */
fun LecyHost.microphone(file: File) {
    DeviceMediaRecorder.heard = file.readBytes()
}

/**
 * The camera app answers the capture intent that waits: with RESULT_OK it first writes the photo
 * ([file], or a made JPEG of [width]x[height]) through the intent's EXTRA_OUTPUT uri.
 */
fun LecyHost.photo(file: File?, width: Int, height: Int, resultCode: Int = Activity.RESULT_OK) {
    val intent = awaited()
    if (resultCode == Activity.RESULT_OK) {
        @Suppress("DEPRECATION")
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: error("no EXTRA_OUTPUT")
        app.contentResolver.openOutputStream(output)!!.use { it.write(file?.readBytes() ?: madeJpeg(width, height)) }
    }
    answerActivity(resultCode, null)
}

/**
 * A picker app answers the pick that waits with [files] as its documents' content uris: one as
 * the data, several as clip data; none (or another [resultCode]) answers without data.
 */
fun LecyHost.pick(files: List<File>, resultCode: Int = Activity.RESULT_OK) {
    awaited()
    val uris = files.map { DeviceFiles.of(DeviceFiles.DOCUMENTS).add(it) }
    val data = if (uris.isEmpty() || resultCode != Activity.RESULT_OK) null else Intent().apply {
        if (uris.size == 1) data = uris[0]
        else clipData = ClipData.newRawUri("files", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    answerActivity(resultCode, data)
}

/** The activity that waits for a result, once the app has started one (the app asks from its own threads), at most 5 s. */
private fun LecyHost.awaited(): Intent {
    repeat(100) { pendingActivity()?.let { return it }; pass(50) }
    error("no activity awaits a result")
}

/** The pictures in the device's MediaStore (installed on first look): name, type, folder, size and pixels. */
fun LecyHost.gallery(): JSONArray = JSONArray().apply {
    for ((uri, entry) in DeviceFiles.of(MediaStore.AUTHORITY).entries) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(entry.file.path, bounds)
        put(JSONObject().put("uri", uri.toString()).put("name", entry.file.name).put("mimeType", entry.mime)
            .put("folder", entry.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            .put("size", entry.file.length()).put("pixels", "${bounds.outWidth}x${bounds.outHeight}"))
    }
}

/**
 * The device's viewer apps: from now on an activity starts only where one resolves, and a viewer
 * is installed for ACTION_VIEW of each MIME type in [types].
 */
fun LecyHost.viewers(types: List<String>) {
    shadowOf(app as android.app.Application).checkActivities(true)
    val viewer = ComponentName("com.example.viewer", "com.example.viewer.ViewerActivity")
    val packages = shadowOf(app.packageManager)
    packages.addActivityIfNotPresent(viewer)
    for (type in types) {
        packages.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType(type)
        })
    }
}

/** The strings of the array [key] (none when missing). */
fun JSONObject.strings(key: String): List<String> = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

/** What the server's /upload got since the last look: method, headers, size, and the body's start. */
fun LocalServer.received(): JSONArray = JSONArray().apply {
    for (upload in uploads.toList()) {
        uploads.remove(upload)
        put(JSONObject().put("method", upload.method)
            .put("headers", JSONObject(upload.headers.toMultimap().mapValues { it.value.joinToString() }))
            .put("size", upload.body.size).put("start", upload.body.take(160).toByteArray().toString(Charsets.ISO_8859_1)))
    }
}
