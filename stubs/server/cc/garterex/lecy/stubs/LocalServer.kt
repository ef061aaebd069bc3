// Replaces the app maker's update, push and music-resolver servers (and plays plain HTTP/WebSocket
// peers for upload, cache and WebSocket jobs) for runs on this machine.
package cc.garterex.lecy.stubs

import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One HTTP/WebSocket server on 127.0.0.1 that answers, from its settings and each request:
 * - `GET /manifest` the OTA manifest, AES-GCM encrypted the way ManifestCrypto decrypts (plain
 *   text when [manifestPassphrase] is blank); `GET /bundle.zip` a zip of [bundleFiles];
 * - `/push` the persistent push WebSocket, refused with 401 unless the token matches [pushToken];
 * - `POST /resolve` the music resolver: `{"id"}` with `Authorization: Bearer` -> `{"url"}`;
 * - `/ws` a WebSocket echo, `/upload` a recording upload sink, `/files/<name>` served bytes,
 *   `/dns` DNS-over-HTTPS JSON answers with TXT records.
 * Handlers run on the server's threads, so the shared state is held in concurrent collections.
 */
class LocalServer(private val port: Int = 0) {

    /** One request the upload endpoint received. */
    class Recorded(val method: String, val headers: Headers, val body: ByteArray)

    /** Bytes served at /files/<name>. */
    class ServedFile(val bytes: ByteArray, val contentType: String)

    private val server = MockWebServer()

    // ── OTA update ──
    @Volatile var manifestVersion = "1.0.0"
    @Volatile var manifestForceReset = false
    @Volatile var manifestPushWs: String? = null
    /** Wraps the manifest as {"data": {...}}. */
    @Volatile var manifestWrapped = false
    /** Passphrase the manifest is encrypted with; blank sends plain JSON. */
    @Volatile var manifestPassphrase = ""
    /** Any status other than 200 answers that status with no manifest (unreachable server). */
    @Volatile var manifestStatus = 200
    /** Web files of /bundle.zip, entry name -> text. Names are written as given, so "../evil.txt" stays raw. */
    val bundleFiles: MutableMap<String, String> = ConcurrentHashMap()

    // ── Push ──
    @Volatile var pushToken = ""
    private val pushSockets = CopyOnWriteArrayList<WebSocket>()
    val pushConnections: Int get() = pushSockets.size

    // ── Music resolver ──
    @Volatile var resolverToken = ""
    /** Track id -> HTTP status the resolver answers for it instead of a url. */
    val failingTracks: MutableMap<String, Int> = ConcurrentHashMap()
    /** How long the resolver takes to answer, in ms. */
    @Volatile var resolveDelayMs = 0

    // ── Plain peers ──
    /** Request headers of each WebSocket opened at /ws. */
    val wsRequests: MutableList<Headers> = CopyOnWriteArrayList()
    val uploads: MutableList<Recorded> = CopyOnWriteArrayList()
    @Volatile var uploadStatus = 200
    /** Name under /files/ -> bytes and content type. */
    val files: MutableMap<String, ServedFile> = ConcurrentHashMap()
    /** DNS name -> TXT record text (the manifest URL) answered at /dns. */
    val txtRecords: MutableMap<String, String> = ConcurrentHashMap()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun url(path: String): String = "http://127.0.0.1:${server.port}$path"

    fun shutdown() {
        dropPush()
        server.shutdown()
    }

    /** Sends [json] to every open push socket; returns how many got it. */
    fun push(json: JSONObject): Int {
        val text = json.toString()
        return pushSockets.count { it.send(text) }
    }

    /**
     * Closes every open push socket (1001, going away), as a restarting server does. Server-side
     * sockets have no call to cancel, so they can't be cut off without a close.
     */
    fun dropPush() {
        pushSockets.forEach { it.close(1001, "going away") }
        pushSockets.clear()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400)
        val path = url.encodedPath
        return when {
            path == "/manifest" -> manifest()
            path == "/bundle.zip" -> MockResponse().setHeader("Content-Type", "application/zip").setBody(Buffer().write(zip()))
            path == "/push" -> pushUpgrade(request)
            path == "/resolve" && request.method == "POST" -> resolve(request).setHeadersDelay(resolveDelayMs.toLong(), TimeUnit.MILLISECONDS)
            path == "/ws" -> {
                wsRequests += request.headers
                MockResponse().withWebSocketUpgrade(echoListener)
            }
            path == "/upload" -> {
                val body = request.body.readByteArray()
                uploads += Recorded(request.method ?: "", request.headers, body)
                json(uploadStatus, JSONObject().put("received", body.size))
            }
            path.startsWith("/files/") -> {
                val file = files[url.pathSegments.drop(1).joinToString("/")] ?: return status(404)
                MockResponse().setHeader("Content-Type", file.contentType).setBody(Buffer().write(file.bytes))
            }
            path == "/dns" -> dns(url.queryParameter("name").orEmpty())
            else -> status(404)
        }
    }

    private fun manifest(): MockResponse {
        if (manifestStatus != 200) return status(manifestStatus)
        val data = JSONObject()
            .put("version", manifestVersion)
            .put("url", url("/bundle.zip"))
            .put("force_reset", manifestForceReset)
        manifestPushWs?.let { data.put("push_ws", it) }
        val text = (if (manifestWrapped) JSONObject().put("data", data) else data).toString()
        val passphrase = manifestPassphrase
        return MockResponse().setBody(if (passphrase.isBlank()) text else encrypt(text, passphrase))
    }

    // Base64 of 12-byte IV + ciphertext with its 128-bit tag; key = SHA-256 of the passphrase.
    private fun encrypt(text: String, passphrase: String): String {
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passphrase.toByteArray(Charsets.UTF_8)), "AES")
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    private fun zip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in bundleFiles) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun pushUpgrade(request: RecordedRequest): MockResponse {
        val token = request.requestUrl?.queryParameter("token")
            ?: request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token != pushToken) return status(401)
        return MockResponse().withWebSocketUpgrade(pushListener)
    }

    private fun resolve(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $resolverToken") return status(401)
        val trackId = runCatching { JSONObject(request.body.readUtf8()).optString("id") }.getOrNull()
        if (trackId.isNullOrBlank()) return status(400)
        failingTracks[trackId]?.let { return status(it) }
        val trackUrl = url("/files/").toHttpUrl().newBuilder().addPathSegment(trackId).build().toString()
        return json(200, JSONObject().put("url", trackUrl))
    }

    // Answers like the JSON form of DNS-over-HTTPS: Status 0 with the TXT answer, or 3 (NXDOMAIN).
    private fun dns(name: String): MockResponse {
        val txt = txtRecords[name.removeSuffix(".")]
            ?: return json(200, JSONObject().put("Status", 3).put("Answer", JSONArray()))
        val record = JSONObject().put("name", name).put("type", 16).put("TTL", 60).put("data", "\"$txt\"")
        return json(200, JSONObject().put("Status", 0).put("Answer", JSONArray().put(record)))
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private val pushListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            pushSockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            pushSockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            pushSockets -= webSocket
        }
    }

    private val echoListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.send(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            webSocket.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
