/*
 * Implements the music player's RPC handlers. Each handler takes a request id and JSON params,
 * changes queue or engine state, and answers once through completion with a BridgeResponse success
 * or error. MusicQueueManager holds the order, stream URLs come from the track or from
 * MusicResourceResolver, and MusicPlaybackEngine reports state, position, completion and errors
 * through the listener set in init. setState, that listener and several handlers call
 * refreshSystem to republish session data and start, update or stop the foreground notification. A
 * generation counter discards resolver results from superseded plays, and a failure counter ends
 * auto-advance after repeated errors.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for a missing key, a JSON null, a blank string or the literal text "null". So
 * {"artist":"  "} and {"artist":"null"} both give null.
 */
private fun JSONObject.nullableString(key: String): String? {
    if (isNull(key)) return null
    val value = optString(key, "")
    return value.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Owns queue state, the playback engine and the MediaSession; exposes the
 * music player RPC methods and pushes
 * positionUpdate / stateChange / trackChange / queueUpdate / error events.
 */
class MusicPlayerService(private val context: Context) {

    /**
     * The value strings are what stateChange events and stateSnapshot send.
     */
    enum class PlaybackState(val value: String) {
        IDLE("idle"),
        LOADING("loading"),
        PLAYING("playing"),
        PAUSED("paused"),
        STOPPED("stopped"),
        ERROR("error"),
    }

    enum class RepeatMode(val value: String) {
        OFF("off"),
        ONE("one"),
        ALL("all"),
    }

    data class Track(
        val id: String,
        val title: String,
        val artist: String? = null,
        val album: String? = null,
        val artworkUrl: String? = null,
        val duration: Double? = null,
        val url: String? = null,
    ) {
        /**
         * Null optional fields are left out rather than written as JSON null.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("title", title)
            artist?.let { put("artist", it) }
            album?.let { put("album", it) }
            artworkUrl?.let { put("artworkUrl", it) }
            duration?.let { put("duration", it) }
            url?.let { put("url", it) }
        }

        companion object {
            fun fromJson(json: JSONObject): Track? {
                // id and title must be non-blank, and if either is missing or blank the whole
                // object is rejected. optString turns a non-string value, such as the number 5,
                // into the text "5".
                val id = json.optString("id", "").ifBlank { return null }
                val title = json.optString("title", "").ifBlank { return null }
                // duration is read only when the key exists, so an absent key stays null rather
                // than 0.
                return Track(
                    id = id,
                    title = title,
                    artist = json.nullableString("artist"),
                    album = json.nullableString("album"),
                    artworkUrl = json.nullableString("artworkUrl"),
                    duration = if (json.has("duration")) json.optDouble("duration") else null,
                    url = json.nullableString("url"),
                )
            }
        }
    }

    /**
     * Receives service-pushed events. (eventName, payload)
     */
    var onEvent: ((String, JSONObject) -> Unit)? = null

    /**
     * Queue order, shuffle state and currentIndex all live in this manager; this class only reads
     * and moves the index.
     */
    private val queue = MusicQueueManager()
    private val resolver = MusicResourceResolver()
    private val engine = MusicPlaybackEngine(context)
    /**
     * System commands reuse the RPC code paths. Previous uses a fixed 3-second threshold, skips
     * are fixed at 15 seconds, and seek positions are converted from milliseconds to seconds
     * (90500 becomes 90.5).
     */
    private val session = MusicMediaSession(context, object : MusicMediaSession.Callbacks {
        override fun onPlay() { playCurrentOrFirst() }
        override fun onPause() { engine.pause() }
        override fun onNext() { playNextTrackOrStop() }
        override fun onPrevious() { previousInternal(threshold = 3.0) }
        override fun onSeekTo(position: Long) { engine.seekTo(position / 1000.0) }
        override fun onSkipForward() { engine.skipForward(15.0) }
        override fun onSkipBackward() { engine.skipBackward(15.0) }
    })

    /**
     * Mirrors the last state set here or reported by the engine. playCurrentOrFirst reads it to
     * decide between resuming and reloading.
     */
    private var playbackState = PlaybackState.IDLE
    private var repeatMode = RepeatMode.OFF
    private var playbackRate = 1.0
    /**
     * Seconds, taken from the engine's position updates. previousInternal compares it with the
     * restart threshold.
     */
    private var currentPosition = 0.0
    private var currentDuration = 0.0
    /**
     * Counts errors since the engine last reported PLAYING. It is reset when PLAYING arrives and
     * whenever auto-advance gives up.
     */
    private var consecutiveFailures = 0
    /**
     * Increased by every playTrackAt call. Resolver callbacks compare it with the value captured
     * when they started.
     */
    private var playGeneration: Long = 0L

    /**
     * The session is activated before any engine event can call refreshSystem, which publishes
     * through it.
     */
    init {
        session.activate()
        engine.setListener(object : MusicPlaybackEngine.Listener {
            override fun onStateChanged(state: PlaybackState) {
                // Reaching PLAYING shows that a track works, so the failure streak starts again.
                if (state == PlaybackState.PLAYING) {
                    consecutiveFailures = 0
                }
                playbackState = state
                emitStateChange()
                refreshSystem()
            }

            // Every position tick also runs refreshSystem, keeping the system scrubber in step
            // with the engine.
            override fun onPositionUpdate(position: Double, duration: Double, buffered: Double) {
                currentPosition = position
                currentDuration = duration
                onEvent?.invoke(
                    "musicPlayer.positionUpdate",
                    JSONObject().apply {
                        put("position", position)
                        put("duration", duration)
                        put("buffered", buffered)
                    },
                )
                refreshSystem()
            }

            override fun onCompleted() {
                // Repeat-one replays the same index. playTrackAt sees no index change, so the
                // track is reloaded but no trackChange is emitted.
                if (repeatMode == RepeatMode.ONE && queue.currentIndex >= 0) {
                    playTrackAt(queue.currentIndex)
                    return
                }
                playNextTrackOrStop()
            }

            // The error is reported against the current track, and then auto-advance is attempted
            // and counted toward the failure limit.
            override fun onError(code: String, message: String) {
                val trackId = queue.currentTrack()?.id
                emitError(code, message, trackId)
                playNextAfterFailure(trackId)
            }
        })
    }

    // MARK: - Handlers

    fun loadQueue(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // parseTracks returns null for a missing array or any invalid entry, so one bad track
        // rejects the whole load.
        val tracks = parseTracks(params.optJSONArray("tracks"))
            ?: return completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing tracks"))

        // startIndex is passed as null when the key is absent, not as 0.
        val result = queue.loadQueue(
            tracks,
            startIndex = if (params.has("startIndex")) params.optInt("startIndex") else null,
        )

        // The old engine is released before any new track plays, so audio from the previous queue
        // does not continue.
        engine.release()
        currentPosition = 0.0
        currentDuration = queue.currentTrack()?.duration ?: 0.0
        emitQueueUpdate("load")
        // trackChange fires only when the queue's current index moved and points at a track.
        if (result.previousIndex != result.currentIndex && result.currentIndex >= 0) {
            emitTrackChange(result.previousIndex)
        }
        // Without autoPlay the state becomes IDLE, and refreshSystem then releases the foreground
        // notification.
        if (params.optBoolean("autoPlay", false) && queue.currentIndex >= 0) {
            playTrackAt(queue.currentIndex)
        } else {
            setState(PlaybackState.IDLE)
        }

        completion(
            BridgeResponse.success(
                id,
                JSONObject().apply {
                    put("loaded", true)
                    put("count", queue.count())
                },
            ),
        )
    }

    fun addToQueue(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val tracks = parseTracks(params.optJSONArray("tracks"))
            ?: return completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing tracks"))
        // position defaults to "end". Any other value than "next" or "end" is rejected before the
        // queue is touched.
        val position = params.optString("position", "end")
        if (position != "next" && position != "end") {
            return completion(BridgeResponse.error(id, "INVALID_PARAMS", "Invalid position"))
        }
        queue.addToQueue(tracks, position)
        emitQueueUpdate("add")
        completion(
            BridgeResponse.success(
                id,
                JSONObject().apply { put("count", queue.count()) },
            ),
        )
    }

    fun removeFromQueue(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val ids = params.optJSONArray("trackIds")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx -> arr.optString(idx) }
        } ?: return completion(
            BridgeResponse.error(id, "INVALID_PARAMS", "Missing trackIds"),
        )
        // These three values are captured before removal, so they describe the queue as it was.
        // They feed trackChange and the decision to keep playing.
        val previousIndex = queue.currentIndex
        val removedCurrent = queue.currentTrack()?.id in ids
        // LOADING counts as playing, so a track that is still resolving is replaced by the next
        // one rather than left idle.
        val wasPlaying = playbackState == PlaybackState.PLAYING || playbackState == PlaybackState.LOADING
        val removed = queue.removeFromQueue(ids.toSet())
        // Removing the last track also releases the engine. Removing the current track stops it,
        // and the track now at the current index takes over as on a track change, playing if the
        // removed one was; otherwise the engine is left untouched.
        if (queue.count() == 0) {
            engine.release()
            setState(PlaybackState.IDLE)
        } else if (removedCurrent) {
            engine.cancelPlayback()
            currentPosition = 0.0
            currentDuration = queue.currentTrack()?.duration ?: 0.0
            emitTrackChange(previousIndex)
            if (wasPlaying) playTrackAt(queue.currentIndex) else setState(PlaybackState.IDLE)
        }
        emitQueueUpdate("remove")
        completion(
            BridgeResponse.success(
                id,
                JSONObject().apply {
                    put("removed", removed)
                    put("count", queue.count())
                },
            ),
        )
    }

    fun moveInQueue(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Uses has() rather than optInt defaults, so a missing index is an error instead of 0.
        if (!params.has("fromIndex") || !params.has("toIndex")) {
            return completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing indices"))
        }
        val from = params.optInt("fromIndex")
        val to = params.optInt("toIndex")
        // No queueUpdate is emitted when the queue rejects the move.
        if (!queue.moveInQueue(from, to)) {
            return completion(BridgeResponse.error(id, "INDEX_OUT_OF_RANGE", "Invalid queue index"))
        }
        emitQueueUpdate("move")
        completion(ok(id))
    }

    /**
     * Ends in STOPPED, whereas loadQueue and removeFromQueue use IDLE. Both states release the
     * notification in refreshSystem.
     */
    fun clearQueue(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        queue.clear()
        engine.release()
        currentPosition = 0.0
        currentDuration = 0.0
        setState(PlaybackState.STOPPED)
        emitQueueUpdate("clear")
        completion(ok(id))
    }

    fun getQueue(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        completion(
            BridgeResponse.success(
                id,
                JSONObject().apply {
                    put("tracks", JSONArray().apply { queue.tracks().forEach { put(it.toJson()) } })
                    put("currentIndex", queue.currentIndex)
                },
            ),
        )
    }

    fun play(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // An explicit index is checked through trackAt and then played even if it is already
        // current, which restarts that track.
        if (params.has("index")) {
            val index = params.optInt("index")
            if (queue.trackAt(index) == null) {
                return completion(
                    BridgeResponse.error(id, "INDEX_OUT_OF_RANGE", "Invalid index"),
                )
            }
            playTrackAt(index)
        } else if (!playCurrentOrFirst()) {
            return completion(
                BridgeResponse.error(id, "QUEUE_EMPTY", "Queue is empty"),
            )
        }
        completion(ok(id))
    }

    fun pause(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        engine.pause()
        completion(ok(id))
    }

    fun stop(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        engine.stop(byUser = true)
        completion(ok(id))
    }

    fun next(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Fails only on an empty queue. Reaching the end with no next track stops playback but
        // still answers ok.
        if (!playNextTrackOrStop()) {
            return completion(
                BridgeResponse.error(id, "QUEUE_EMPTY", "Queue is empty"),
            )
        }
        completion(ok(id))
    }

    fun previous(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // The default threshold of 3.0 seconds matches the system previous button.
        previousInternal(params.optDouble("threshold", 3.0))
        completion(ok(id))
    }

    fun seekTo(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        if (!params.has("position")) {
            return completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing position"))
        }
        engine.seekTo(params.optDouble("position"))
        completion(ok(id))
    }

    fun skipForward(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        engine.skipForward(params.optDouble("seconds", 15.0))
        completion(ok(id))
    }

    fun skipBackward(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        engine.skipBackward(params.optDouble("seconds", 15.0))
        completion(ok(id))
    }

    fun setPlaybackRate(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // The NaN default marks a missing or non-numeric rate. The bounds are inclusive, so 0.5
        // and 2.0 pass and 2.01 fails.
        val rate = params.optDouble("rate", Double.NaN)
        if (rate.isNaN() || rate < 0.5 || rate > 2.0) {
            return completion(
                BridgeResponse.error(id, "INVALID_PARAMS", "Rate must be 0.5 to 2.0"),
            )
        }
        // Stored so that each later playTrackAt applies it to the engine before starting a new
        // URL.
        playbackRate = rate
        engine.setPlaybackRate(rate)
        emitStateChange()
        refreshSystem()
        completion(ok(id))
    }

    fun setRepeatMode(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Matching is exact and case-sensitive against "off", "one" and "all"; anything else,
        // including a missing mode, is rejected.
        val mode = when (params.optString("mode", "")) {
            RepeatMode.OFF.value -> RepeatMode.OFF
            RepeatMode.ONE.value -> RepeatMode.ONE
            RepeatMode.ALL.value -> RepeatMode.ALL
            else -> return completion(
                BridgeResponse.error(id, "INVALID_PARAMS", "Invalid repeat mode"),
            )
        }
        repeatMode = mode
        emitStateChange()
        completion(ok(id))
    }

    fun setShuffle(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        if (!params.has("enabled")) {
            return completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing enabled"))
        }
        // The toggle is reported both as a stateChange and as a queueUpdate with reason "move".
        queue.setShuffle(params.optBoolean("enabled"))
        emitStateChange()
        emitQueueUpdate("move")
        completion(ok(id))
    }

    fun setResourceResolver(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val endpoint = params.optString("endpoint", "")
        val token = params.optString("token", "")
        if (endpoint.isBlank() || token.isBlank()) {
            return completion(
                BridgeResponse.error(id, "INVALID_PARAMS", "Missing endpoint or token"),
            )
        }
        resolver.setConfig(endpoint, token)
        completion(ok(id))
    }

    fun clearResourceResolver(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        resolver.clear()
        completion(ok(id))
    }

    fun updateNowPlaying(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val trackId = params.optString("trackId", "")
        // A blank id gets the same error as an unknown one.
        if (trackId.isBlank()) {
            return completion(BridgeResponse.error(id, "TRACK_NOT_FOUND", "Track not found"))
        }
        // Only keys present in params change. A blank artist, album or artworkUrl clears that
        // field to null, while a present blank title is kept as given. For example,
        // {"trackId":"a","artist":""} sets artist to null and keeps the title.
        val index = queue.updateTrack(trackId) { old ->
            old.copy(
                title = if (params.has("title")) params.optString("title", old.title) else old.title,
                artist = if (params.has("artist")) params.optString("artist").ifBlank { null } else old.artist,
                album = if (params.has("album")) params.optString("album").ifBlank { null } else old.album,
                artworkUrl = if (params.has("artworkUrl")) params.optString("artworkUrl").ifBlank { null } else old.artworkUrl,
                duration = if (params.has("duration")) params.optDouble("duration") else old.duration,
            )
        }
        if (index < 0) {
            return completion(BridgeResponse.error(id, "TRACK_NOT_FOUND", "Track not found"))
        }
        // refreshSystem republishes from the current track, so an edit to the current track shows
        // at once.
        refreshSystem()
        completion(ok(id))
    }

    fun getState(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        completion(BridgeResponse.success(id, stateSnapshot()))
    }

    fun setSystemControlMode(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val mode = params.optString("mode", "")
        // Validated here because MusicMediaSession treats any string other than "skip" as track
        // mode.
        if (mode != "track" && mode != "skip") {
            return completion(
                BridgeResponse.error(id, "INVALID_PARAMS", "Mode must be 'track' or 'skip'"),
            )
        }
        session.systemControlMode = mode
        // refreshSystem rebuilds the notification, so its buttons switch right away.
        refreshSystem()
        completion(ok(id))
    }

    // MARK: - Internal engine control

    private fun parseTracks(array: JSONArray?): List<Track>? {
        // Returns null if the array is absent, or if any element is not an object or fails
        // fromJson. An empty array gives an empty list, which is accepted.
        array ?: return null
        val tracks = mutableListOf<Track>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            Track.fromJson(obj)?.let(tracks::add)
        }
        // Compares counts: three elements with one invalid give two tracks, which is not three, so
        // the result is null.
        return if (tracks.size == array.length()) tracks else null
    }

    /**
     * Resuming requires both the stored PAUSED state and an engine that is not playing; otherwise
     * the track reloads from the start. Returns false only for an empty queue.
     */
    private fun playCurrentOrFirst(): Boolean {
        if (queue.count() == 0) return false
        if (playbackState == PlaybackState.PAUSED && !engine.isPlaying) {
            engine.resume()
            return true
        }
        playTrackAt(if (queue.currentIndex >= 0) queue.currentIndex else 0)
        return true
    }

    private fun playTrackAt(index: Int) {
        // An index with no track is a no-op, leaving state and events unchanged.
        val track = queue.trackAt(index) ?: return
        val previousIndex = queue.currentIndex
        // previousIndex is captured first so that trackChange fires only on a real change. Only
        // the index moves: the shuffle order stays, so shuffle steps through every track once.
        queue.currentIndex = index
        currentPosition = 0.0
        currentDuration = track.duration ?: 0.0
        if (previousIndex != queue.currentIndex) emitTrackChange(previousIndex)
        // The counter is increased before any asynchronous work, so resolves still pending from
        // earlier calls see a mismatch.
        playGeneration += 1
        val generation = playGeneration
        // The previous track is cancelled before LOADING is announced.
        engine.cancelPlayback()
        setState(PlaybackState.LOADING)

        val staticUrl = track.url
        // A track that carries its own URL skips the resolver and starts at once, with the stored
        // rate applied first.
        if (!staticUrl.isNullOrBlank()) {
            engine.setPlaybackRate(playbackRate)
            engine.playUrl(staticUrl)
            return
        }
        resolver.resolve(track.id, queue.currentIndex, onEvent) { result ->
            // A newer playTrackAt call superseded this resolve; drop its result.
            if (playGeneration != generation) return@resolve
            result.onSuccess { url ->
                engine.setPlaybackRate(playbackRate)
                engine.playUrl(url)
            }.onFailure { error ->
                val code = if (error.message == "NO_RESOLVER") "NO_RESOLVER" else "RESOLVE_FAILED"
                setState(PlaybackState.ERROR)
                emitError(code, error.message ?: "Resolve failed", track.id)
                // Resolver failures go through the same advance-and-count path as engine errors.
                playNextAfterFailure(track.id)
            }
        }
    }

    /**
     * Returns false only on an empty queue. When nextTrackIndex gives null, playback stops and
     * true is still returned.
     */
    private fun playNextTrackOrStop(): Boolean {
        if (queue.count() == 0) return false
        val nextIndex = queue.nextTrackIndex(repeatMode)
        if (nextIndex == null) {
            engine.stop(byUser = true)
            return true
        }
        playTrackAt(nextIndex)
        return true
    }

    /**
     * Failures 1, 2 and 3 each advance to the next track. The 4th failure without a PLAYING in
     * between stops playback with ALL_TRACKS_FAILED. Having no next index also stops, and both
     * stops reset the counter.
     */
    private fun playNextAfterFailure(failedTrackId: String?) {
        consecutiveFailures += 1
        if (consecutiveFailures > 3) {
            consecutiveFailures = 0
            engine.stop(byUser = true)
            emitError("ALL_TRACKS_FAILED", "Too many consecutive failures", failedTrackId)
            return
        }
        val nextIndex = queue.nextTrackIndex(repeatMode)
        if (nextIndex != null) {
            playTrackAt(nextIndex)
        } else {
            consecutiveFailures = 0
            engine.stop(byUser = true)
            emitError("ALL_TRACKS_FAILED", "All tracks failed to play", failedTrackId)
        }
    }

    private fun previousInternal(threshold: Double) {
        // Past the threshold the current track restarts: at 5.0 s with a threshold of 3.0 it seeks
        // to 0, while at 2.0 s it moves to the previous track. With no previous track it seeks to
        // 0.
        if (currentPosition > threshold && queue.currentIndex >= 0) {
            engine.seekTo(0.0)
            return
        }
        val previousIndex = queue.previousTrackIndex(repeatMode)
        if (previousIndex != null) {
            playTrackAt(previousIndex)
        } else {
            engine.seekTo(0.0)
        }
    }

    // MARK: - State + events

    private fun setState(state: PlaybackState) {
        // Every state change made here pairs its event with a system refresh.
        playbackState = state
        emitStateChange()
        refreshSystem()
    }

    private fun emitStateChange() {
        // Each event carries position, rate, repeat and shuffle as well as the state, so listeners
        // need no separate events for those settings.
        onEvent?.invoke(
            "musicPlayer.stateChange",
            JSONObject().apply {
                put("state", playbackState.value)
                put("position", currentPosition)
                put("duration", currentDuration)
                put("playbackRate", playbackRate)
                put("repeatMode", repeatMode.value)
                put("shuffle", queue.isShuffleEnabled)
            },
        )
    }

    private fun emitTrackChange(previousIndex: Int) {
        // Nothing is emitted when there is no current track.
        val track = queue.currentTrack() ?: return
        onEvent?.invoke(
            "musicPlayer.trackChange",
            JSONObject().apply {
                put("track", track.toJson())
                put("index", queue.currentIndex)
                put("previousIndex", previousIndex)
            },
        )
    }

    private fun emitQueueUpdate(reason: String) {
        onEvent?.invoke(
            "musicPlayer.queueUpdate",
            JSONObject().apply {
                put("count", queue.count())
                put("currentIndex", queue.currentIndex)
                put("reason", reason)
            },
        )
    }

    private fun emitError(code: String, message: String, trackId: String?) {
        onEvent?.invoke(
            "musicPlayer.error",
            JSONObject().apply {
                put("code", code)
                put("message", message)
                // trackId is left out when it is null or blank.
                if (!trackId.isNullOrBlank()) put("trackId", trackId)
            },
        )
    }

    /**
     * Metadata is set first, so updatePlayback's metadata rebuild uses the track just stored.
     * PLAYING, PAUSED and LOADING show the notification; IDLE, STOPPED and ERROR release the
     * foreground service. acquire either starts the service or re-posts the notification.
     */
    private fun refreshSystem() {
        val track = queue.currentTrack()
        session.updateMetadata(track, currentDuration)
        session.updatePlayback(playbackState, currentPosition, currentDuration, playbackRate)
        val shouldShow = playbackState in setOf(
            PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.LOADING,
        )
        if (shouldShow) {
            MusicPlaybackForegroundService.acquire(
                context,
                session.buildNotification(track),
            )
        } else {
            MusicPlaybackForegroundService.release(context)
        }
    }

    /**
     * Unlike event payloads, a missing current track is written here as JSON null.
     */
    private fun stateSnapshot(): JSONObject = JSONObject().apply {
        put("state", playbackState.value)
        put("currentTrack", queue.currentTrack()?.toJson() ?: JSONObject.NULL)
        put("currentIndex", queue.currentIndex)
        put("position", currentPosition)
        put("duration", currentDuration)
        put("playbackRate", playbackRate)
        put("repeatMode", repeatMode.value)
        put("shuffle", queue.isShuffleEnabled)
        put("queueCount", queue.count())
    }

    private fun ok(id: String): JSONObject = BridgeResponse.success(
        id,
        JSONObject().apply { put("ok", true) },
    )
}
