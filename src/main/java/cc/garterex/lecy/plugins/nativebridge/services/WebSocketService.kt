package cc.garterex.lecy.plugins.nativebridge.services

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket 客户端服务。
 * 使用 okhttp3 WebSocket 实现。
 *
 * 支持:
 *   - connect(url, headers?) → {connected}
 *   - send(text) → {sent: true}
 *   - close(code?, reason?) → {closed: true}
 *   - 事件: wsOpen, wsMessage, wsClose, wsError
 */
class WebSocketService {
    private var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    private var emitEvent: ((String, JSONObject) -> Unit)? = null

    @Synchronized
    fun connect(id: String, params: JSONObject, cb: (JSONObject) -> Unit, emitEvent: (String, JSONObject) -> Unit) {
        val url = params.optString("url", "")
        if (url.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "Missing or invalid url"))
            return
        }

        // A url that is not http(s) or ws(s) throws here, before the open connection is touched.
        val reqBuilder = Request.Builder().url(url)

        // 断开已有连接
        disconnect()
        this.emitEvent = emitEvent

        params.optJSONObject("headers")?.let { headers ->
            for (key in headers.keys()) {
                reqBuilder.addHeader(key, headers.optString(key, ""))
            }
        }

        client = OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        webSocket = client!!.newWebSocket(reqBuilder.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "onOpen")
                emitEvent("wsOpen", JSONObject())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                emitEvent("wsMessage", JSONObject().put("text", text))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "onClosing code=$code reason=$reason")
                // Echoing the peer's close code and reason completes the closing handshake, which
                // is what lets onClosed (and so the wsClose event) follow.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "onClosed code=$code reason=$reason")
                emitEvent("wsClose", JSONObject().put("code", code).put("reason", reason))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "onFailure", t)
                // A socket that a later connect or close let go of is no longer reported; connect
                // holds the lock until its new socket is stored.
                if (webSocket !== synchronized(this@WebSocketService) { this@WebSocketService.webSocket }) return
                emitEvent("wsError", JSONObject().put("message", t.message ?: "WebSocket connection failed"))
            }
        })

        // This reports success once the handshake is only queued, before onOpen; a failed connect
        // later arrives only as a wsError event.
        cb(BridgeResponse.success(id, JSONObject().put("connected", true)))
    }

    fun send(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        val ws = webSocket
        if (ws == null) {
            cb(BridgeResponse.error(id, "WS_NOT_CONNECTED", "WebSocket is not connected"))
            return
        }

        val text = params.optString("text", "")
        if (text.isBlank()) {
            cb(BridgeResponse.error(id, "INVALID_PARAMS", "Missing required parameter: text"))
            return
        }

        // send() returns false when the socket is closing, closed or its outgoing buffer is full;
        // the text is not queued then.
        val sent = ws.send(text)
        if (sent) {
            cb(BridgeResponse.success(id, JSONObject().put("sent", true)))
        } else {
            cb(BridgeResponse.error(id, "WS_SEND_ERROR", "Failed to send message"))
        }
    }

    fun close(id: String, params: JSONObject, cb: (JSONObject) -> Unit) {
        // Without a code, 1000, the normal-closure status, is used.
        val code = params.optInt("code", 1000)
        val reason = params.optString("reason", "")
        webSocket?.close(code, reason)
        // Dropped before disconnect() so the closing socket is not cancelled: the close handshake
        // finishes on the reader thread and wsClose follows.
        webSocket = null
        disconnect()
        cb(BridgeResponse.success(id, JSONObject().put("closed", true)))
    }

    private fun disconnect() {
        webSocket?.cancel()
        webSocket = null
        // Shutting down the dispatcher's executor lets its threads end, so a replaced or closed
        // client does not keep threads alive.
        client?.dispatcher?.executorService?.shutdown()
        client = null
    }

    companion object {
        private const val TAG = "WebSocketService"
    }
}
