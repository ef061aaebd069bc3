/*
 * Bridges the player to the Android media session and its media-style notification. The owner
 * calls activate so that system transport commands reach Callbacks, and systemControlMode decides
 * whether next and previous change track or seek. activate also hands the session to the
 * foreground service, so the notification's buttons reach it. updateMetadata records the current
 * track and publishes it, starting an asynchronous artwork download whose bitmap is cached by URL
 * and republished on the main looper. updatePlayback records the state and republishes playback
 * state and metadata, and buildNotification reads that stored state and mode.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import cc.garterex.lecy.plugins.nativebridge.services.MusicPlayerService.PlaybackState
import cc.garterex.lecy.plugins.nativebridge.services.MusicPlayerService.Track

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MusicMediaSession(
    private val context: Context,
    private val callbacks: Callbacks,
) {
    /**
     * Receives commands from the session. onSkipForward and onSkipBackward serve fast-forward and
     * rewind, and in "skip" mode they also serve next and previous. onSeekTo gets the position in
     * milliseconds, as the session reports it.
     */
    interface Callbacks {
        fun onPlay()
        fun onPause()
        fun onNext()
        fun onPrevious()
        fun onSkipForward()
        fun onSkipBackward()
        fun onSeekTo(position: Long)
    }

    private val mediaSession: MediaSessionCompat
    private val okHttp = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Decoded artwork keyed by URL. It is filled only by loadArtwork's main-looper post and never
     * evicted. Both update methods read it, so a bitmap fetched once is reused on every later
     * publish of that URL.
     */
    private val artworkCache = HashMap<String, Bitmap>()

    /**
     * The last track given to updateMetadata. updatePlayback rebuilds metadata from it, and
     * loadArtwork compares its artwork URL to decide whether to republish.
     */
    private var currentTrack: Track? = null
    /**
     * Set by updatePlayback. buildNotification reads it to choose between Play and Pause and to
     * decide whether the notification is ongoing.
     */
    private var currentState: PlaybackState = PlaybackState.IDLE
    /**
     * Only "skip" changes behaviour. Any other value, including the default "track", maps next and
     * previous to track changes in both the session callback and the notification buttons. It is
     * read on each press, so changing it needs no re-activation.
     */
    var systemControlMode: String = "track"

    init {
        mediaSession = MediaSessionCompat(context, "LecyMusicSession")
    }

    /**
     * The callback is installed before the session is marked active, so no command arrives without
     * a handler. Publishing the session into the service's static field lets onStartCommand pass
     * notification button intents to this session.
     */
    fun activate() {
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { callbacks.onPlay() }
            override fun onPause() { callbacks.onPause() }
            override fun onSkipToNext() {
                // In "skip" mode, Next from a headset or the lock screen seeks forward instead of
                // changing track.
                if (systemControlMode == "skip") callbacks.onSkipForward()
                else callbacks.onNext()
            }
            override fun onSkipToPrevious() {
                if (systemControlMode == "skip") callbacks.onSkipBackward()
                else callbacks.onPrevious()
            }
            override fun onSeekTo(pos: Long) { callbacks.onSeekTo(pos) }
            // Fast-forward and rewind always seek, whatever the mode.
            override fun onFastForward() { callbacks.onSkipForward() }
            override fun onRewind() { callbacks.onSkipBackward() }
        })
        mediaSession.isActive = true
        MusicPlaybackForegroundService.mediaSession = mediaSession
    }

    /**
     * Deactivates and then releases the session. The session field cannot be recreated, so the
     * object is not usable afterwards.
     */
    fun release() {
        mediaSession.isActive = false
        mediaSession.release()
    }

    /**
     * position and duration arrive in seconds and are converted to milliseconds; for example,
     * 12.345 becomes 12345 ms. The rate is passed as the playback speed.
     */
    fun updatePlayback(state: PlaybackState, position: Double, duration: Double, rate: Double) {
        currentState = state
        // The advertised actions are the same in every state, so system controls offer play,
        // pause, skip and seek even when idle.
        val actions = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_SEEK_TO

        val compatState = mapState(state)
        // toLong truncates toward zero, so 1.9999 s becomes 1999 ms.
        val positionMs = (position * 1000).toLong()
        val builder = PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(compatState, positionMs, rate.toFloat())
        mediaSession.setPlaybackState(builder.build())

        // Keep metadata in sync when only playback info changes
        currentTrack?.let { track ->
            val metaBuilder = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (duration * 1000).toLong())
            // Only artwork already in the cache is attached. This method never starts a download,
            // so a track without cached art is republished without a bitmap.
            track.artworkUrl?.let { url ->
                artworkCache[url]?.let { bmp ->
                    metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp)
                }
            }
            // This replaces the metadata set by updateMetadata, with the duration taken from this
            // call's argument.
            mediaSession.setMetadata(metaBuilder.build())
        }
    }

    /**
     * A null track clears the session metadata and currentTrack, so later updatePlayback calls
     * publish no metadata.
     */
    fun updateMetadata(track: Track?, duration: Double) {
        currentTrack = track
        if (track == null) {
            mediaSession.setMetadata(null)
            return
        }
        val builder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (duration * 1000).toLong())

        // Only http and https URLs are considered. Any other scheme gets no artwork and no
        // download.
        track.artworkUrl
            ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?.let { url ->
                artworkCache[url]?.let { bmp ->
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp)
                }
                // A download starts whenever the URL is not cached. Repeated calls made before the
                // first response arrives each enqueue another request for the same URL.
                if (!artworkCache.containsKey(url)) {
                    loadArtwork(url)
                }
            }

        // Metadata is published at once, with art only if it is cached. If a download was started,
        // loadArtwork republishes when the bitmap arrives.
        mediaSession.setMetadata(builder.build())
    }

    /**
     * Builds a three-button media notification from systemControlMode and currentState without
     * changing session state. The track supplies only the title and artist, falling back to "Music
     * Playback" and empty text. Each button is a pending intent that MediaButtonReceiver turns
     * into a media-button intent. The foreground service passes that intent to the session, so
     * presses come back through the callback set in activate.
     */
    fun buildNotification(track: Track?): Notification {
        val compatActions = ArrayList<NotificationCompat.Action>()
        compatActions.add(
            if (systemControlMode == "skip") {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_rew,
                    "Rewind",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_REWIND,
                    ),
                )
            } else {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_previous,
                    "Previous",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS,
                    ),
                )
            }
        )
        // The middle button shows Pause only while PLAYING. LOADING, PAUSED and the other states
        // show Play.
        compatActions.add(
            if (currentState == PlaybackState.PLAYING) {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_pause,
                    "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PAUSE,
                    ),
                )
            } else {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_play,
                    "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY,
                    ),
                )
            }
        )
        compatActions.add(
            if (systemControlMode == "skip") {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_ff,
                    "Forward",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_FAST_FORWARD,
                    ),
                )
            } else {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_next,
                    "Next",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
                    ),
                )
            }
        )

        // Posted on the foreground service's channel. It is ongoing only while playing, so the
        // user can dismiss a paused notification.
        val builder = NotificationCompat.Builder(context, MusicPlaybackForegroundService.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(track?.title ?: "Music Playback")
            .setContentText(track?.artist ?: "")
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(currentState == PlaybackState.PLAYING)

        for (action in compatActions) {
            builder.addAction(action)
        }

        // Indices 0, 1 and 2 follow the insertion order above (left button, play/pause, right
        // button), so all three show in the compact view.
        builder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(0, 1, 2),
        )
        return builder.build()
    }

    /**
     * Maps each player state to one compat constant. The when is exhaustive, so a new
     * PlaybackState value will not compile until it is mapped.
     */
    private fun mapState(state: PlaybackState): Int = when (state) {
        PlaybackState.IDLE -> PlaybackStateCompat.STATE_NONE
        PlaybackState.LOADING -> PlaybackStateCompat.STATE_BUFFERING
        PlaybackState.PLAYING -> PlaybackStateCompat.STATE_PLAYING
        PlaybackState.PAUSED -> PlaybackStateCompat.STATE_PAUSED
        PlaybackState.STOPPED -> PlaybackStateCompat.STATE_STOPPED
        PlaybackState.ERROR -> PlaybackStateCompat.STATE_ERROR
    }

    private fun loadArtwork(url: String) {
        // Repeats the scheme check here, so a caller may pass any string.
        if (url.isBlank() || (!url.startsWith("http://") && !url.startsWith("https://"))) return
        // Request.Builder throws on a malformed URL. Such a URL is dropped, and because nothing is
        // cached, the next updateMetadata for it tries again.
        val request = try {
            Request.Builder().url(url).build()
        } catch (_: Exception) {
            return
        }
        okHttp.newCall(request).enqueue(object : Callback {
            // Network failures are ignored. The URL stays out of the cache, so a later
            // updateMetadata retries the download.
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // response.use closes the response on every path, including the early returns
                    // when the body is missing or the bytes do not decode to an image.
                    val bytes = it.body?.bytes() ?: return@onResponse
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@onResponse
                    // The cache is filled on the main looper, where it is read.
                    mainHandler.post {
                        artworkCache[url] = bitmap
                        // Republishes only if the current track still has this artwork URL. The
                        // duration is read back from the published metadata in milliseconds and
                        // converted to seconds (215000 becomes 215.0), or 0.0 when there is none.
                        if (currentTrack?.artworkUrl == url) {
                            updateMetadata(currentTrack, mediaSession.controller.metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)?.div(1000.0) ?: 0.0)
                        }
                    }
                }
            }
        })
    }
}
