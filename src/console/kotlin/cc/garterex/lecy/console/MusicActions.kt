package cc.garterex.lecy.console

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Describes the media at [url] to the device's MediaPlayer: it lasts [durationMs] and is prepared
 * after [delayMs]; with [errorAtMs] the player reports an error at that playback offset. A URL never
 * described can't be opened.
 */
fun LecyHost.media(url: String, durationMs: Int = 1000, delayMs: Int = 0, errorAtMs: Int? = null) {
    val info = ShadowMediaPlayer.MediaInfo(durationMs, delayMs)
    // MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO, as a stream that breaks off.
    errorAtMs?.let { info.scheduleErrorAtOffset(it, 1, -1004) }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info)
}

/** Taps the button titled [title] on a posted notification, as the user does. */
fun LecyHost.tapNotificationButton(title: String) {
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val action = shadowOf(manager).allNotifications.flatMap { (it.actions ?: emptyArray()).toList() }
        .lastOrNull { it.title.toString() == title } ?: error("no notification button $title")
    action.actionIntent.send()
    settle()
}

/** The app's last media session as the system shows it: active, metadata and playback state. */
fun LecyHost.mediaSession(): JSONObject {
    val session = synchronized(SystemMediaSession.sessions) { SystemMediaSession.sessions.lastOrNull() } ?: return JSONObject()
    val metadata = Shadow.extract<SystemMediaSession>(session).metadata
    val state = ReflectionHelpers.getField<PlaybackState?>(session, "mPlaybackState")
    return JSONObject().put("active", session.isActive).apply {
        metadata?.let {
            put("title", it.getString(MediaMetadata.METADATA_KEY_TITLE)).put("artist", it.getString(MediaMetadata.METADATA_KEY_ARTIST))
                .put("duration", it.getLong(MediaMetadata.METADATA_KEY_DURATION))
        }
        state?.let { put("state", it.state).put("position", it.position).put("speed", it.playbackSpeed.toDouble()) }
    }
}

/** The device's media sessions, kept so that [SystemMediaController] can reach them, with their metadata. */
@Implements(MediaSession::class)
class SystemMediaSession : ShadowMediaSession() {
    @RealObject private lateinit var session: MediaSession
    var metadata: MediaMetadata? = null
        private set

    @Implementation
    protected fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        Shadow.invokeConstructor(MediaSession::class.java, session, from(Context::class.java, context),
            from(String::class.java, tag), from(Bundle::class.java, sessionInfo))
        synchronized(sessions) { sessions += session }
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        this.metadata = metadata
        reflector(SessionReflector::class.java, session).setMetadata(metadata)
    }

    @ForType(MediaSession::class)
    internal interface SessionReflector {
        @Direct
        fun setMetadata(metadata: MediaMetadata?)
    }

    companion object {
        val sessions = mutableListOf<MediaSession>()
    }
}

/** The system's media session service: a controller's media button goes to its session's callback. */
@Implements(MediaController::class)
class SystemMediaController : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController

    @Implementation
    protected fun dispatchMediaButtonEvent(event: KeyEvent): Boolean {
        val session = synchronized(SystemMediaSession.sessions) {
            SystemMediaSession.sessions.lastOrNull { it.sessionToken === controller.sessionToken }
        } ?: return false
        val caller = RemoteUserInfo(controller.packageName, Process.myPid(), Process.myUid())
        ReflectionHelpers.callInstanceMethod<Unit>(session, "dispatchMediaButton", from(RemoteUserInfo::class.java, caller),
            from(Intent::class.java, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)))
        return true
    }
}
