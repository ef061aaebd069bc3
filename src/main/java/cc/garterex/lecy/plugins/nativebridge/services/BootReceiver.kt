/*
 * Restarts the persistent push service after the device boots, but only when a websocket URL and a
 * token were saved earlier. Other broadcast actions are ignored.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机广播接收器，设备重启后恢复常驻推送服务。
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * 接收开机完成广播并重新启动常驻推送服务。
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            val prefs = context.getSharedPreferences("cc.garterex.push", Context.MODE_PRIVATE)
            val wsUrl = prefs.getString("push_ws_url", null).orEmpty()
            val token = prefs.getString("push_persistent_token", null).orEmpty()

            // A missing value becomes empty through orEmpty, so a missing, empty or blank URL or
            // token skips the restart.
            if (wsUrl.isNotBlank() && token.isNotBlank()) {
                PersistentPushService.start(context)
            }
        }
    }
}
