package cc.garterex.lecy.console

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cc.garterex.lecy.stubs.LocalServer
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start: runs MainActivity as the launcher would and plays the web page's part from the
 * script file named by -Dlecy.script, one JSON object a line:
 * - `{"method": "...", "params": {...}}` is a bridge call, posted as the page posts it; its reply is printed.
 * - `{"plugin": "registerEvent", "options": {...}}` calls another NativeBridge plugin method.
 * - `{"host": ...}` is a host action, playing the device and the user:
 *   `wait` (ms), `permission` (grant), `result` (resultCode, file, files, mime, extras),
 *   `intent` (action, data, extras), `page` (event: started, finished or error; url, message),
 *   `resource` (url), `screenshot` (file), `recreate`, `launch` (like intent, opening the app anew),
 *   `tap` (text), `state`, `content` (do: open, link, back or close; url, file), `background`,
 *   `foreground`, `relaunch` (cold launch), `boot`,
 *   `server` (port; then any LocalServer setting by name, maps given as objects; `push` sends a
 *   message to the open push sockets, `dropPush` drops them). `$SERVER` in later lines stands for the server's base URL,
 *   and `${key}` for the latest value printed under that key in a reply or event (e.g. `${fileId}`).
 *   `speech` (event: install, ready, partial, results, error, end; text, confidence, code),
 *   `tts` (init status, languages), `mic` (samples), `audio` (devices: earpiece, speaker),
 *   `notification` (tap one: action, the button's title, else the notification itself; title),
 *   `camera` (id, facing: front or back), `ringtone` (the device gets a playable default ringtone),
 *   `callState` (notifications, ringing, vibrating, speakerphone, audio mode, video views),
 *   `scanner` (do: open (torch), frame (text, format: a ZXing name), back, close, screenshot (file),
 *   return: see ScanActions), `location` (provider, lat, lng, accuracy: a fix), `adFail` (code, message: the next
 *   full-screen ad load fails), `adClose` (the user closes the next rewarded ad before its reward),
 *   `media` (url; duration, delay and errorAt in ms: how the MediaPlayer plays it; other URLs fail),
 *   `button` (title: taps that notification button), `session` (prints the media session),
 *   `microphone` (file), `photo` (file or width/height, resultCode), `pick` (files, resultCode),
 *   `gallery`, `viewers` (types), `uploads` (what the server's /upload got).
 * Replies, events, started activities and services, and notifications are printed as they happen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LecyConsole {

    private var server: LocalServer? = null
    private val seen = mutableMapOf<String, String>()

    @Test
    fun run() {
        val script = System.getProperty("lecy.script") ?: return
        val host = LecyHost { println(it); if (it.startsWith("reply ") || it.startsWith("event ")) remember(JSONObject(it.substring(it.indexOf('{')))) }.start()
        for (line in File(script).readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("#") }) {
            val known = Regex("""\$\{(\w+)}""").replace(line) { seen[it.groupValues[1]] ?: it.value }
            val step = JSONObject(server?.let { known.replace("\$SERVER", it.url("")) } ?: known)
            println("> $line")
            when {
                step.has("host") -> act(host, step)
                step.has("plugin") -> host.plugin(step.getString("plugin"), step.optJSONObject("options") ?: JSONObject())
                    ?: println("no reply")
                else -> host.call(step.optString("method").ifEmpty { null }, step.optJSONObject("params") ?: JSONObject(),
                    step.optLong("timeoutMs", 10_000)) ?: println("no reply")
            }
        }
        host.stop()
        server?.shutdown()
    }

    /** Keeps the latest value under each key of [value], at any depth. */
    private fun remember(value: Any?, key: String = "") {
        when (value) {
            is JSONObject -> value.keys().forEach { remember(value.get(it), it) }
            is org.json.JSONArray -> for (i in 0 until value.length()) remember(value.get(i), key)
            else -> if (key.isNotEmpty()) seen[key] = value.toString()
        }
    }

    /** Starts the local server once, then sets the settings the step names. */
    private fun server(step: JSONObject) {
        val server = server ?: LocalServer(step.optInt("port", 0)).also { it.start(); server = it }
        println("server ${server.url("")}")
        for (key in step.keys()) {
            val value = step.get(key)
            when {
                key == "host" || key == "port" -> {}
                key == "push" -> println("pushed to ${server.push(value as JSONObject)}")
                key == "dropPush" -> server.dropPush()
                value is JSONObject -> {
                    @Suppress("UNCHECKED_CAST")
                    val map = LocalServer::class.java.getMethod("get" + key.replaceFirstChar { it.uppercase() })
                        .invoke(server) as MutableMap<String, Any>
                    value.keys().forEach { name ->
                        val entry = value.get(name)
                        map[name] = if (entry is JSONObject) LocalServer.ServedFile(
                            entry.getString("text").toByteArray(), entry.optString("contentType", "text/plain")) else entry
                    }
                }
                else -> LocalServer::class.java.methods.first { it.name == "set" + key.replaceFirstChar { c -> c.uppercase() } }
                    .invoke(server, if (value == JSONObject.NULL) null else value)
            }
        }
    }

    private fun act(host: LecyHost, step: JSONObject) {
        when (val action = step.getString("host")) {
            "wait" -> host.pass(step.optLong("ms", 100))
            "permission" -> host.answerPermission(step.optBoolean("grant", true))
            "result" -> host.answerActivity(step.optInt("resultCode", Activity.RESULT_OK), resultData(step))
            "intent" -> host.deliver(intent(step))
            "page" -> host.page(step.getString("event"), step.optString("url", "https://localhost/"),
                step.optString("message", "net::ERR_CONNECTION_REFUSED"))
            "resource" -> println("resource ${host.resource(step.getString("url"))}")
            "screenshot" -> host.screenshot(File(step.getString("file")))
            "recreate" -> host.recreate()
            "server" -> server(step)
            "speech" -> println("speech ${host.speech(step.getString("event"), step.optString("text"), step.optDouble("confidence", 0.0), step.optInt("code"))}")
            "tts" -> println("tts ${host.tts(if (step.has("init")) step.getInt("init") else null, step.optJSONArray("languages")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty())}")
            "mic" -> println("mic ${host.mic(step.getJSONArray("samples").let { a -> List(a.length()) { a.getInt(it) } })}")
            "audio" -> println("audio ${host.audio(step.optJSONArray("devices")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty())}")
            "notification" -> host.tapNotification(step.optString("action").ifEmpty { null }, step.optString("title").ifEmpty { null })
            "camera" -> host.addCamera(step.getString("id"), step.optString("facing", "front") == "front")
            "ringtone" -> host.installRingtone()
            "callState" -> println("callState ${host.callState()}")
            "scanner" -> println(host.scanner(step))
            "location" -> host.giveFix(step.optString("provider", "gps"), step.getDouble("lat"), step.getDouble("lng"), step.optDouble("accuracy", 10.0).toFloat())
            "adFail" -> MobileAds.failNextLoad = LoadAdError(step.optInt("code", 3), step.optString("message", "No fill"))
            "adClose" -> RewardedAd.closeNextEarly = true
            "media" -> host.media(step.getString("url"), step.optInt("duration", 1000), step.optInt("delay", 0), step.opt("errorAt") as Int?)
            "button" -> host.tapNotificationButton(step.getString("title"))
            "session" -> println("session ${host.mediaSession()}")
            "microphone" -> host.microphone(File(step.getString("file")))
            "photo" -> host.photo(step.optString("file").ifEmpty { null }?.let(::File), step.optInt("width", 1600), step.optInt("height", 1200), step.optInt("resultCode", Activity.RESULT_OK))
            "pick" -> host.pick(step.strings("files").map(::File), step.optInt("resultCode", Activity.RESULT_OK))
            "gallery" -> println("gallery ${host.gallery()}")
            "viewers" -> host.viewers(step.strings("types"))
            "uploads" -> println("uploads ${server?.received()}")
            "launch" -> host.launch(intent(step))
            "tap" -> host.tap(step.getString("text"))
            "state" -> println("state ${host.state()}")
            "content" -> println("content ${host.content(step.getString("do"), step.optString("url"),
                step.optString("file").takeIf { it.isNotEmpty() }?.let { File(it) })}")
            "background" -> host.background()
            "foreground" -> host.foreground()
            "relaunch" -> host.relaunch()
            "boot" -> host.boot()
            else -> println("unknown host action $action")
        }
    }

    private fun intent(step: JSONObject) = Intent(step.optString("action", Intent.ACTION_VIEW)).apply {
        setClassName("cc.garterex.lecy", "cc.garterex.lecy.MainActivity")
        step.optString("data").takeIf { it.isNotEmpty() }?.let { data = Uri.parse(it) }
        putExtras(step.optJSONObject("extras"))
    }

    /** The result's data: a file as a file URI, several files as clip data, and extras. */
    private fun resultData(step: JSONObject): Intent? {
        if (!step.has("file") && !step.has("files") && !step.has("extras")) return null
        return Intent().apply {
            step.optString("file").takeIf { it.isNotEmpty() }?.let { data = Uri.fromFile(File(it).absoluteFile) }
            step.optString("mime").takeIf { it.isNotEmpty() }?.let { type = it }
            step.optJSONArray("files")?.let { files ->
                val uris = (0 until files.length()).map { Uri.fromFile(File(files.getString(it)).absoluteFile) }
                clipData = android.content.ClipData.newRawUri("files", uris.first()).apply {
                    uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) }
                }
            }
            putExtras(step.optJSONObject("extras"))
        }
    }

    private fun Intent.putExtras(extras: JSONObject?) {
        extras?.keys()?.forEach { key ->
            when (val value = extras.get(key)) {
                is Boolean -> putExtra(key, value)
                is Int -> putExtra(key, value)
                else -> putExtra(key, value.toString())
            }
        }
    }
}
