/*
 * Drives the host's recording, picking, camera, gallery, upload, open and cache methods under
 * Robolectric. It checks their replies, the files they leave on disk and the FileHandleRegistry
 * entries they create. Each test starts a LecyHost whose printed lines are collected in printed,
 * and replies, permission prompts and service start and stop lines are all read back from that
 * list. Calls that wait on the user are made with a 100 ms wait that yields no reply, then
 * answered through the console helpers (pick, photo, answerPermission), while replyAfter and
 * waitFor pass simulated time until the expected line shows. The last test uses ProgressTracker
 * and UploadForegroundService directly, without the page calls.
 */
package cc.garterex.lecy

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.gallery
import cc.garterex.lecy.console.madeJpeg
import cc.garterex.lecy.console.microphone
import cc.garterex.lecy.console.photo
import cc.garterex.lecy.console.pick
import cc.garterex.lecy.console.viewers
import cc.garterex.lecy.plugins.nativebridge.services.FileHandleRegistry
import cc.garterex.lecy.plugins.nativebridge.services.ProgressTracker
import cc.garterex.lecy.plugins.nativebridge.services.UploadForegroundService
import cc.garterex.lecy.stubs.LocalServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {

    /**
     * Every line the host prints, in order; replies, prompts and service lines are all found by
     * searching it.
     */
    private val printed = mutableListOf<String>()
    /**
     * Re-parses all reply lines on each read: the JSON starts at the first '{', so the prefix is
     * cut there and the brace put back. Being a getter, it also sees lines printed since the last
     * read.
     */
    private val replies get() = printed.filter { it.startsWith("reply dispatch ") }.map { JSONObject(it.substringAfter('{').let { s -> "{$s" }) }
    /**
     * Shared scratch folder for input files; made overwrites by name, so a reused name holds the
     * last bytes written.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "files-test").apply { mkdirs() }

    /**
     * The lambda is given to the host before start, so lines printed while starting are captured
     * too.
     */
    private fun start() = LecyHost { printed += it }.start()

    private fun made(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    /** Runs [action] (a host action the page's call waits on), then lets time pass until a new reply came (at most 10 s). */
    private fun LecyHost.replyAfter(action: () -> Unit): JSONObject {
        // Counting replies first keeps an older reply already in printed from being taken as the
        // answer to action.
        val seen = replies.size
        action()
        // 200 rounds of 50 ms give the 10 s ceiling; the newest reply is returned, so if two
        // arrive within one step the earlier one is skipped.
        repeat(200) { if (replies.size > seen) return replies.last(); pass(50) }
        error("no reply")
    }

    /** Calls [method], whose reply waits on the user, and lets time pass until its permission prompt shows. */
    private fun LecyHost.ask(method: String) {
        // Counting prompts already shown makes a second ask wait for its own prompt, not an
        // earlier one.
        val shown = printed.count { "REQUEST_PERMISSIONS" in it }
        // A 100 ms wait must yield no reply, showing the call is held until the prompt is
        // answered.
        assertNull(call(method, JSONObject(), 100))
        waitFor("REQUEST_PERMISSIONS", shown + 1)
    }

    /**
     * Matches by substring and counts all printed lines, so waiting for a second service stop
     * needs times = 2; gives up after 10 s.
     */
    private fun LecyHost.waitFor(line: String, times: Int = 1) {
        repeat(200) { if (printed.count { line in it } >= times) return; pass(50) }
        error("never printed: $line")
    }

    private fun JSONObject.files(): JSONArray = getJSONObject("result").getJSONArray("files")
    private fun JSONObject.code(): String = getJSONObject("error").getString("code")
    /**
     * inJustDecodeBounds reads only the image header, so the size comes back as "WxH" without
     * decoding the pixels.
     */
    private fun pixels(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { "${it.outWidth}x${it.outHeight}" }

    @Test
    fun recordsAfterThePromptAndStopReturnsTheRegisteredFileWhileCancelDeletes() {
        val host = start()
        // record.start holds its reply until the microphone permission is granted; the grant then
        // yields the recordId.
        host.ask("record.start")
        val recordId = host.replyAfter { host.answerPermission(true) }.getJSONObject("result").getString("recordId")
        val heard = ByteArray(4000) { (it * 7).toByte() }
        // These bytes become the microphone's output, so the stopped recording must equal them
        // byte for byte.
        host.microphone(made("voice.m4a", heard))
        // 100 ms of simulated time is why durationMs must be at least 100.
        host.pass(100)
        val stop = host.call("record.stop", JSONObject().put("recordId", recordId))!!.getJSONObject("result")
        assertArrayEquals(heard, File(stop.getString("filePath")).readBytes())
        assertEquals(stop.getString("filePath"), FileHandleRegistry.resolve(stop.getString("fileId")))
        assertTrue(stop.getLong("durationMs") >= 100)
        // A second stop on the same id finds nothing, and a stop without recordId is rejected as
        // invalid params.
        assertEquals("NOT_FOUND", host.call("record.stop", JSONObject().put("recordId", recordId))!!.code())
        assertEquals("INVALID_PARAMS", host.call("record.stop")!!.code())

        // The permission is already granted, so this start replies at once, and its file already
        // exists under cacheDir/recordings.
        val second = host.call("record.start")!!.getJSONObject("result").getString("recordId")
        val file = File(host.app.cacheDir, "recordings/$second.m4a")
        assertTrue(file.exists())
        // Cancel deletes the file and forgets the id, so a later stop reports NOT_FOUND.
        assertEquals(true, host.call("record.cancel", JSONObject().put("recordId", second))!!.getJSONObject("result").getBoolean("ok"))
        assertFalse(file.exists())
        assertEquals("NOT_FOUND", host.call("record.stop", JSONObject().put("recordId", second))!!.code())
    }

    @Test
    fun picksResizedImagesAndVideosAndTakesAPhotoThroughActivityResults() {
        val host = start()
        val photo = made("photo.jpg", madeJpeg(3000, 2000))
        // A 3000x2000 photo within 800x800: the scale is 800/3000, so the height is 2000 ×
        // 800/3000 = 533.3, giving 800x533.
        assertNull(host.call("pickImage", JSONObject().put("maxWidth", 800).put("maxHeight", 800), 100))
        val one = host.replyAfter { host.pick(listOf(photo)) }.files().getJSONObject(0)
        // The fileId resolves to the resized cache copy, so size and base64 are checked against
        // that copy, not the picked file.
        val cached = FileHandleRegistry.resolve(one.getString("fileId"))!!
        assertEquals("800x533", pixels(cached))
        assertEquals(File(cached).length(), one.getLong("size"))
        assertArrayEquals(File(cached).readBytes(), Base64.decode(one.getString("base64"), Base64.DEFAULT))
        assertEquals("photo.jpg" to "image/jpeg", one.getString("name") to one.getString("mimeType"))

        host.call("pickImage", JSONObject().put("allowMultiple", true), 100)
        // With allowMultiple, both picked files come back.
        assertEquals(2, host.replyAfter { host.pick(listOf(photo, made("b.png", madeJpeg(40, 30)))) }.files().length())
        host.call("pickImage", JSONObject(), 100)
        // A cancelled picker still replies, with an empty files array rather than an error.
        assertEquals(0, host.replyAfter { host.pick(emptyList(), Activity.RESULT_CANCELED) }.files().length())

        // Bytes cycle through 0..250, and the whole copy is compared, so the video must reach the
        // cache byte for byte.
        val clip = made("clip.webm", ByteArray(50_000) { (it % 251).toByte() })
        host.call("pickMedia", JSONObject().put("mediaType", "video"), 100)
        val video = host.replyAfter { host.pick(listOf(clip)) }.files().getJSONObject(0)
        assertEquals("video/webm", video.getString("mimeType"))
        assertArrayEquals(clip.readBytes(), File(FileHandleRegistry.resolve(video.getString("fileId"))!!).readBytes())

        // takePhoto waits on the camera permission before the camera result is fed in.
        host.ask("takePhoto")
        host.answerPermission(true)
        // With no size options, a 2400x1800 shot is expected back at 1024x768, the scale 1024/2400
        // applied to both sides.
        val shot = host.replyAfter { host.photo(null, 2400, 1800) }.files().getJSONObject(0)
        val shotPath = FileHandleRegistry.resolve(shot.getString("fileId"))!!
        assertEquals("1024x768", pixels(shotPath))
        assertEquals(File(shotPath).length(), shot.getLong("size"))
        // The camera's original is gone once re-encoded.
        assertEquals(listOf(File(shotPath).name), File(host.app.cacheDir, "camera").list()!!.toList())
        // A cancelled camera also replies with no files.
        host.call("takePhoto", JSONObject(), 100)
        assertEquals(0, host.replyAfter { host.photo(null, 10, 10, Activity.RESULT_CANCELED) }.files().length())
    }

    @Test
    fun savesImagesToTheGalleryFromAFileIdOrBase64() {
        val host = start()
        // The gallery starts empty, so the three saves below are read back at indexes 0 to 2 in
        // call order.
        assertEquals(0, host.gallery().length())
        val jpeg = madeJpeg(64, 48)
        // Registers a file directly, so saveImageToGallery gets a fileId without a pick.
        val fileId = FileHandleRegistry.register(made("saved.jpg", jpeg).path, "")
        assertTrue(host.call("saveImageToGallery", JSONObject().put("fileId", fileId))!!.getJSONObject("result").getBoolean("saved"))
        // Decoded and re-encoded with NO_WRAP, so the same single-line payload is sent once behind
        // a data: prefix and once bare.
        val png = Base64.encodeToString(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0), Base64.NO_WRAP)
        host.call("saveImageToGallery", JSONObject().put("base64", "data:image/png;base64,$png"))
        host.call("saveImageToGallery", JSONObject().put("base64", png))
        val pictures = host.gallery()
        // The prefixed payload is stored as image/png, while the same bytes sent bare are stored
        // as image/jpeg.
        assertEquals(listOf("image/jpeg 64x48", "image/png 1x1", "image/jpeg 1x1"), (0 until 3).map {
            pictures.getJSONObject(it).let { p -> "${p.getString("mimeType")} ${p.getString("pixels")}" } })
        assertEquals("Pictures", pictures.getJSONObject(0).getString("folder"))
        assertTrue(pictures.getJSONObject(1).getString("name").endsWith(".png"))
        // The image saved from a fileId keeps the exact byte count of the source JPEG.
        assertEquals(jpeg.size.toLong(), pictures.getJSONObject(0).getLong("size"))
        // No fileId and no base64 gives INVALID_PARAMS; an unregistered fileId gives NOT_FOUND.
        assertEquals("INVALID_PARAMS", host.call("saveImageToGallery")!!.code())
        assertEquals("NOT_FOUND", host.call("saveImageToGallery", JSONObject().put("fileId", "gone"))!!.code())
    }

    @Test
    fun picksFilesThenUploadsOpensAndReleasesThem() {
        val server = LocalServer().apply { start() }
        val host = start()
        // Registering both event types first is what makes progress and completion events show up
        // in host.events.
        listOf("file.uploadProgress", "file.uploadComplete").forEach { host.plugin("registerEvent", JSONObject().put("eventType", it)) }
        val text = made("notes.txt", (0 until 5000).joinToString("") { "line $it\n" }.toByteArray())
        host.call("pickFile", JSONObject().put("allowMultiple", true).put("mimeTypes", JSONArray().put("text/plain").put("video/mp4")), 100)
        // The picked files get fileIds whose registry paths hold the same bytes as the sources.
        val picked = host.replyAfter { host.pick(listOf(text, made("clip.mp4", ByteArray(10)))) }.files()
        val notes = picked.getJSONObject(0)
        assertEquals(listOf("notes.txt", text.length(), "text/plain"), listOf(notes.getString("name"), notes.getLong("size"), notes.getString("mimeType")))
        assertEquals("video/mp4", picked.getJSONObject(1).getString("mimeType"))
        val fileId = notes.getString("fileId")
        assertArrayEquals(text.readBytes(), File(FileHandleRegistry.resolve(fileId)!!).readBytes())

        // The reply carries the server's status; the custom header and fieldName are checked on
        // the multipart request below.
        val post = host.call("file.upload", JSONObject().put("fileId", fileId).put("url", server.url("/upload"))
            .put("headers", JSONObject().put("X-Trace", "t1")).put("fieldName", "doc"))!!
        assertEquals(200, post.getJSONObject("result").getInt("statusCode"))
        // The upload starts and then stops the foreground service; waiting for the stop means all
        // upload events are in.
        host.waitFor("service stop cc.garterex.lecy.plugins.nativebridge.services.UploadForegroundService")
        assertTrue(printed.any { it.startsWith("service start") && "UploadForegroundService" in it })
        val progress = host.events.filter { it.getString("event") == "file.uploadProgress" }.map { it.getJSONObject("data").getDouble("progress") }
        assertEquals(1.0, progress.last(), 0.0)
        // Progress values never go backwards and end at exactly 1.0, with the completion event
        // last.
        assertEquals(progress.sorted(), progress)
        assertEquals("file.uploadComplete", host.events.last().getString("event"))
        val multipart = server.uploads[0]
        assertEquals("POST" to "t1", multipart.method to multipart.headers["X-Trace"])
        assertTrue(String(multipart.body).contains("name=\"doc\"") && String(multipart.body).contains(text.readText()))

        // With method put and a mimeType, the body is the raw file bytes sent with that
        // Content-Type, not multipart.
        host.call("file.upload", JSONObject().put("fileId", fileId).put("url", server.url("/upload")).put("method", "put").put("mimeType", "text/plain"))
        assertArrayEquals(text.readBytes(), server.uploads[1].body)
        assertEquals("text/plain", server.uploads[1].headers["Content-Type"])
        // This second upload makes the second service stop line.
        host.waitFor("service stop", 2)

        // Registers a viewer for text/plain, so file.open can find an app for its VIEW intent.
        host.viewers(listOf("text/plain"))
        assertTrue(host.call("file.open", JSONObject().put("fileId", fileId))!!.getBoolean("ok"))
        // The VIEW intent goes through the fileprovider authority with the file's type; the
        // printed JSON escapes the slash as text\/plain.
        assertTrue(printed.any { it.startsWith("activity") && "android.intent.action.VIEW" in it && "cc.garterex.lecy.fileprovider" in it && "text\\/plain" in it })
        // Release removes the registry entry, so the same id now gives NOT_FOUND.
        host.call("file.release", JSONObject().put("fileIds", JSONArray().put(fileId)))
        assertEquals("NOT_FOUND", host.call("file.open", JSONObject().put("fileId", fileId))!!.code())
        server.shutdown()
    }

    @Test
    fun failedUploadsMissingViewersAndCancelledPicksAnswerWithoutCrashing() {
        // Every upload to this server is answered with status 500.
        val server = LocalServer().apply { start(); uploadStatus = 500 }
        val host = start()
        host.plugin("registerEvent", JSONObject().put("eventType", "file.uploadFailed"))
        host.call("pickFile", JSONObject(), 100)
        assertEquals(0, host.replyAfter { host.pick(emptyList(), Activity.RESULT_CANCELED) }.files().length())
        val fileId = FileHandleRegistry.register(File(host.app.cacheDir, "a.txt").apply { writeText("abc") }.path, "")
        // A server error and an unknown fileId both give UPLOAD_FAILED in the reply and a
        // file.uploadFailed event whose message starts as listed.
        for ((id, message) in listOf(fileId to "HTTP 500", "gone" to "Unknown fileId")) {
            val reply = host.call("file.upload", JSONObject().put("fileId", id).put("url", server.url("/upload")))!!
            assertEquals("UPLOAD_FAILED", reply.code())
            // Finds the failure event's JSON by its uploadId, which equals the reply's id,
            // followed by its code field.
            host.waitFor("\"uploadId\":\"${reply.getString("id")}\",\"code\"")
            assertTrue(host.events.last().getJSONObject("data").getString("message").startsWith(message))
        }
        // Both failed uploads still start and stop the service.
        host.waitFor("service stop", 2)
        // With no viewer app, file.open answers NOT_AVAILABLE for a registered file.
        host.viewers(emptyList())
        assertEquals("NOT_AVAILABLE", host.call("file.open", JSONObject().put("fileId", fileId))!!.code())
        assertEquals("INVALID_PARAMS", host.call("file.open")!!.code())
        // Without a document picker app the pick answers at once.
        assertEquals("PICKER_ERROR", host.call("pickFile")!!.code())
        server.shutdown()
    }

    @Test
    fun cachesAUrlAndServesItToTheWebViewAsLecycache() {
        val server = LocalServer().apply { start() }
        // Served by the stub under /files/, each with its body and Content-Type.
        server.files["page.txt"] = LocalServer.ServedFile("cached page".toByteArray(), "text/plain; charset=utf-8")
        server.files["logo.svg"] = LocalServer.ServedFile("<svg/>".toByteArray(), "image/svg+xml")
        val host = start()
        val page = JSONObject().put("url", server.url("/files/page.txt"))
        // Before any fetch, check reports the URL as not cached.
        assertEquals(false, host.call("cache.check", page)!!.getJSONObject("result").getBoolean("cached"))
        val url = host.call("cache.fetch", page)!!.getJSONObject("result").getString("url")
        // The key is the lowercase hex SHA-256 of the full URL, so the lecycache URL can be
        // predicted.
        val key = MessageDigest.getInstance("SHA-256").digest(server.url("/files/page.txt").toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("lecycache://$key", url)
        assertEquals(url, host.call("cache.check", page)!!.getJSONObject("result").getString("url"))
        // The charset parameter is dropped from the served mimeType.
        assertEquals("""{"served":true,"mimeType":"text\/plain","body":"cached page"}""", host.resource(url).toString())
        val logo = host.call("cache.fetch", JSONObject().put("url", server.url("/files/logo.svg")))!!.getJSONObject("result").getString("url")
        assertEquals("image/svg+xml", host.resource(logo).getString("mimeType"))
        // A path the server lacks makes the fetch fail with FETCH_FAILED.
        assertEquals("FETCH_FAILED", host.call("cache.fetch", JSONObject().put("url", server.url("/files/none")))!!.code())

        // Removing one entry leaves the other still served; clear then drops the rest.
        assertTrue(host.call("cache.remove", page)!!.getJSONObject("result").getBoolean("removed"))
        assertEquals(false, host.resource(url).getBoolean("served"))
        assertEquals(true, host.resource(logo).getBoolean("served"))
        host.call("cache.clear")
        assertEquals(false, host.resource(logo).getBoolean("served"))
        assertEquals("INVALID_PARAMS", host.call("cache.fetch")!!.code())
        server.shutdown()
    }

    @Test
    fun progressIsThrottledAndTheUploadServiceRunsWhileAnyUploadRuns() {
        // A total of 1000 bytes, so 1% is 10 bytes.
        val tracker = ProgressTracker(1000)
        tracker.record(5)
        assertTrue(tracker.shouldEmit()) // the first chunk
        tracker.markEmitted()
        tracker.record(5)
        assertFalse(tracker.shouldEmit()) // under 1% and under 200 ms
        // 5 + 5 = 10 of 1000 bytes since the last event reaches the 1% step exactly.
        tracker.record(5)
        assertTrue(tracker.shouldEmit()) // 1% since the last event
        tracker.markEmitted()
        tracker.record(985)
        assertTrue(tracker.shouldEmit()) // complete
        tracker.markEmitted()
        assertFalse(tracker.shouldEmit()) // nothing new
        // A total of -1 leaves the size unknown: even 10,000 more bytes trigger no event, only the
        // 200 ms interval does.
        val unknown = ProgressTracker(-1).apply { record(10); markEmitted(); record(10_000) }
        assertFalse(unknown.shouldEmit())
        // Real sleep past the 200 ms interval, after which the pending bytes are due.
        Thread.sleep(210)
        assertTrue(unknown.shouldEmit())

        val app = RuntimeEnvironment.getApplication()
        val shadow = shadowOf(app)
        // Acquires are counted: the second starts nothing new, and only the release that drops the
        // count to zero stops the service.
        UploadForegroundService.acquire(app)
        UploadForegroundService.acquire(app)
        assertEquals(UploadForegroundService::class.java.name, shadow.nextStartedService.component!!.className)
        // Only one start was issued for the two acquires.
        assertNull(shadow.nextStartedService)
        UploadForegroundService.release(app)
        // One holder remains after the first release, so no stop yet.
        assertNull(shadow.nextStoppedService)
        UploadForegroundService.release(app)
        assertEquals(UploadForegroundService::class.java.name, shadow.nextStoppedService.component!!.className)
    }
}
