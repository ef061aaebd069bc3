package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import cc.garterex.lecy.plugins.nativebridge.services.MusicPlayerService.PlaybackState

/**
 * Plays one track at a time through a single MediaPlayer and tells its Listener about state
 * changes, the position (every 500 ms while playing), completion and errors. Positions, durations
 * and seek offsets are in seconds.
 */
class MusicPlaybackEngine(private val context: Context) {

    interface Listener {
        fun onStateChanged(state: PlaybackState)
        fun onPositionUpdate(position: Double, duration: Double, buffered: Double)
        fun onCompleted()
        fun onError(code: String, message: String)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    private var player: MediaPlayer? = null
    // Seeking, resuming and position reads are only valid once the current source is prepared.
    private var prepared = false
    private var bufferedPercent = 0
    private var rate = 1.0

    private val ticker = object : Runnable {
        override fun run() {
            reportPosition()
            mainHandler.postDelayed(this, POSITION_INTERVAL_MS)
        }
    }

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Drops whatever was loaded and prepares url; playback starts and PLAYING is reported once it
     * is prepared. LOADING is not reported: the service publishes it before calling this.
     */
    fun playUrl(url: String) {
        val mp = player ?: createPlayer().also { player = it }
        cancelPlayback()
        // Only streams report buffering progress; other sources count as fully buffered.
        bufferedPercent = if (url.startsWith("http://") || url.startsWith("https://")) 0 else 100
        try {
            // Content URIs need a resolver; URLs and file paths go in as text.
            if (url.startsWith("content://")) mp.setDataSource(context, Uri.parse(url)) else mp.setDataSource(url)
            mp.prepareAsync()
        } catch (e: Exception) {
            fail("PLAYBACK_FAILED", e.message ?: "Cannot open $url")
        }
    }

    fun pause() {
        val mp = player ?: return
        if (!mp.isPlaying) return
        mp.pause()
        stopTicks()
        listener?.onStateChanged(PlaybackState.PAUSED)
    }

    fun resume() {
        val mp = player ?: return
        if (!prepared || mp.isPlaying) return
        startPlayback(mp)
    }

    /**
     * Unloads the track. A stop asked for by the user reports STOPPED; any other stop is silent,
     * because the caller publishes the next state itself.
     */
    fun stop(byUser: Boolean) {
        stopTicks()
        prepared = false
        player?.reset()
        if (byUser) listener?.onStateChanged(PlaybackState.STOPPED)
    }

    fun cancelPlayback() = stop(byUser = false)

    /** Frees the MediaPlayer; the next playUrl creates a new one. */
    fun release() {
        cancelPlayback()
        player?.release()
        player = null
    }

    fun seekTo(seconds: Double) {
        val mp = player ?: return
        if (!prepared) return
        mp.seekTo((seconds * 1000).toInt().coerceAtLeast(0))
    }

    fun skipForward(seconds: Double) {
        val mp = player ?: return
        if (prepared) seekTo(mp.currentPosition / 1000.0 + seconds)
    }

    fun skipBackward(seconds: Double) {
        val mp = player ?: return
        if (prepared) seekTo(mp.currentPosition / 1000.0 - seconds)
    }

    /** The rate is kept for later tracks and applied now only while playing. */
    fun setPlaybackRate(rate: Double) {
        this.rate = rate
        player?.let { if (it.isPlaying) applyRate(it) }
    }

    private fun createPlayer(): MediaPlayer = MediaPlayer().apply {
        // Keeps the CPU awake while playing with the screen off.
        setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
        setOnPreparedListener { mp ->
            prepared = true
            startPlayback(mp)
        }
        setOnCompletionListener {
            stopTicks()
            listener?.onCompleted()
        }
        setOnErrorListener { _, what, extra ->
            fail("PLAYBACK_FAILED", "MediaPlayer error $what ($extra)")
            // Handled, so MediaPlayer does not also call the completion listener.
            true
        }
        setOnBufferingUpdateListener { _, percent -> bufferedPercent = percent }
        // A seek while paused gets no tick, so the new position is pushed when the seek lands.
        setOnSeekCompleteListener { reportPosition() }
    }

    private fun startPlayback(mp: MediaPlayer) {
        applyRate(mp)
        mp.start()
        listener?.onStateChanged(PlaybackState.PLAYING)
        stopTicks()
        mainHandler.post(ticker)
    }

    // Set only right before or during playback: a non-zero speed on a paused player starts it.
    private fun applyRate(mp: MediaPlayer) {
        mp.playbackParams = PlaybackParams().setSpeed(rate.toFloat())
    }

    private fun fail(code: String, message: String) {
        stopTicks()
        prepared = false
        listener?.onStateChanged(PlaybackState.ERROR)
        listener?.onError(code, message)
    }

    private fun reportPosition() {
        val mp = player ?: return
        if (!prepared) return
        // Streams of unknown length report a negative duration, which is sent as 0.
        val duration = mp.duration.coerceAtLeast(0) / 1000.0
        listener?.onPositionUpdate(mp.currentPosition / 1000.0, duration, duration * bufferedPercent / 100)
    }

    private fun stopTicks() {
        mainHandler.removeCallbacks(ticker)
    }

    private companion object {
        const val POSITION_INTERVAL_MS = 500L
    }
}
