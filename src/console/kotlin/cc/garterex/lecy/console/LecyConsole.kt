package cc.garterex.lecy.console

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cc.garterex.lecy.stubs.LocalServer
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
 *   `resource` (url), `screenshot` (file), `recreate`, `background`, `foreground`, `relaunch`
 *   (cold launch), `boot`, `notificationTap` (title: the notification whose content intent is sent),
 *   `server` (port; then any LocalServer setting by name, maps given as objects; `push` sends a
 *   message to the open push sockets, `dropPush` drops them). `$SERVER` in later lines stands for
 *   the server's base URL.
 * Replies, events, started activities and services, and notifications are printed as they happen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LecyConsole {

    private var server: LocalServer? = null

    @Test
    fun run() {
        val script = System.getProperty("lecy.script") ?: return
        val host = LecyHost { println(it) }.start()
        for (line in File(script).readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("#") }) {
            val step = JSONObject(server?.let { line.replace("\$SERVER", it.url("")) } ?: line)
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
            "recreate" -> { host.controller.recreate(); host.settle() }
            "server" -> server(step)
            "background" -> host.background()
            "foreground" -> host.foreground()
            "relaunch" -> host.relaunch()
            "boot" -> host.boot()
            "notificationTap" -> host.tapPushNotification(step.getString("title"))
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
