package cc.garterex.lecy.console

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Vibrator
import android.view.SurfaceView
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The user taps a posted notification: the action button titled [action], or the notification
 * itself when [action] is null; the newest notification titled [title] (any when null). The
 * PendingIntent's saved intent is delivered to the running MainActivity, and a tap on an
 * auto-cancel notification removes it, as the system does.
 */
fun LecyHost.tapNotification(action: String?, title: String? = null) {
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val posted = manager.activeNotifications.lastOrNull {
        title == null || it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title
    } ?: error("no notification titled $title")
    val notification = posted.notification
    val pending = if (action == null) notification.contentIntent
    else notification.actions.first { it.title.toString() == action }.actionIntent
    if (action == null && notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
    deliver(shadowOf(pending).savedIntent)
}

/** The device gets a camera [id] facing front or back. */
fun LecyHost.addCamera(id: String, front: Boolean) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING,
        if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
}

/**
 * The device has a default ringtone of [durationMs] that its media player can play, and the ring
 * volume up (a ringtone at volume 0 does not play).
 */
fun LecyHost.installRingtone(durationMs: Int = 30_000) {
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(durationMs, 0))
    val audio = app.getSystemService(AudioManager::class.java)
    audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0)
}

/**
 * What a call shows on the device: the posted notifications' titles, whether a ringtone plays and
 * the vibrator runs, the speakerphone and audio mode, and the SurfaceViews laid over the content
 * (class and frame in pixels).
 */
fun LecyHost.callState(): JSONObject {
    settle()
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val audio = app.getSystemService(AudioManager::class.java)
    val ringtones = ReflectionHelpers.getStaticField<List<Ringtone>>(Ringtone::class.java, "sActiveRingtones")
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    val views = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<SurfaceView>().map {
        val lp = it.layoutParams as ViewGroup.MarginLayoutParams
        JSONObject().put("view", it.javaClass.simpleName)
            .put("frame", JSONArray(listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height)))
    }
    @Suppress("DEPRECATION")
    return JSONObject()
        .put("notifications", JSONArray(shadowOf(manager).allNotifications.map {
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        }))
        .put("ringing", synchronized(ringtones) { ringtones.any { it.isPlaying } })
        .put("vibrating", shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        .put("speakerphone", audio.isSpeakerphoneOn)
        .put("audioMode", audio.mode)
        .put("videoViews", JSONArray(views))
}
