package cc.garterex.lecy.console

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
 *   `resource` (url), `screenshot` (file), `recreate`.
 * Replies, events, started activities and services, and notifications are printed as they happen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LecyConsole {

    @Test
    fun run() {
        val script = System.getProperty("lecy.script") ?: return
        val host = LecyHost { println(it) }.start()
        for (line in File(script).readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("#") }) {
            val step = JSONObject(line)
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
