package cc.garterex.lecy.console

import android.content.Intent
import androidx.lifecycle.Lifecycle
import cc.garterex.lecy.MainActivity
import org.robolectric.Robolectric

/*
 * Host actions of the update and push jobs: the user leaving the app and coming back, a cold launch
 * and the device booting.
 */

/** The user leaves the app: MainActivity is paused and stopped. */
fun LecyHost.background() {
    controller.pause().stop()
    settle()
}

/** The user comes back: the stopped MainActivity is restarted and resumed. */
fun LecyHost.foreground() {
    controller.restart().resume()
    settle()
}

/**
 * A cold launch: MainActivity is closed, as when the process is killed, and started again from the
 * launcher. Files and prefs stay, as they do on the device.
 */
fun LecyHost.relaunch() {
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
    controller.destroy()
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app.packageName, MainActivity::class.java.name)
    controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    settle()
}

/** The device finished booting: BOOT_COMPLETED goes to the receivers the manifest declares. */
fun LecyHost.boot() {
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    settle()
}
