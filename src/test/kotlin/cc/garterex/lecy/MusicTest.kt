/*
 * Exercises the musicPlayer methods of a running host against a stub LocalServer that serves
 * tracks, answers resolve requests for tracks without a url, and can fail or delay those resolves.
 * Before each test the server starts with a resolver token and the four musicPlayer events are
 * registered so they reach host.events; after each test the queue is cleared before host and
 * server stop. Calls go through call, ok and error, then awaitEvent, awaitState and awaitButtons
 * pass simulated time until the expected event or notification buttons show. The assertions cover
 * queue order, repeat and shuffle, failure counting and the media session.
 */
package cc.garterex.lecy

import android.app.NotificationManager
import android.content.Context
import android.media.session.PlaybackState
import cc.garterex.lecy.console.LecyHost
import cc.garterex.lecy.console.media
import cc.garterex.lecy.console.mediaSession
import cc.garterex.lecy.console.tapNotificationButton
import cc.garterex.lecy.stubs.LocalServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicTest {

    private val server = LocalServer()
    private lateinit var host: LecyHost

    @Before
    fun startApp() {
        server.start()
        // Token the stub server expects on resolve requests; tests pass the same value to
        // setResourceResolver.
        server.resolverToken = "tok"
        host = LecyHost().start()
        // Registering the events first is what makes them reach host.events for awaitEvent.
        for (event in listOf("stateChange", "trackChange", "positionUpdate", "error")) {
            host.plugin("registerEvent", JSONObject().put("eventType", "musicPlayer.$event"))
        }
    }

    @After
    fun stopApp() {
        // The foreground service's companion outlives the activity: leave nothing playing.
        call("clearQueue")
        host.stop()
        server.shutdown()
    }

    @Test
    fun playsAQueueWithTheSessionNotificationAndItsButtons() {
        // Registers 60 s media for both urls; "r" is still sent to loadQueue without one, so its
        // url comes from the resolver.
        listOf("a", "r").forEach { host.media(server.url("/files/$it"), durationMs = 60_000) }
        ok("setResourceResolver", JSONObject().put("endpoint", server.url("/resolve")).put("token", "tok"))
        val loaded = ok("loadQueue", JSONObject().put("tracks", tracks("a", "-r")).put("autoPlay", true))
        assertEquals(2, loaded.getInt("count"))
        awaitState("playing")
        // While playing, the notification shows previous, pause and next in this order.
        awaitButtons("Previous", "Pause", "Next")
        val session = host.mediaSession()
        assertEquals("A", session.getString("title"))
        assertEquals(PlaybackState.STATE_PLAYING, session.getInt("state"))

        // Next on the notification resolves and plays "r", which came without a url.
        host.events.clear()
        host.tapNotificationButton("Next")
        awaitState("playing")
        assertEquals(1, awaitEvent("trackChange").getInt("index"))
        assertEquals("r", ok("getState").getJSONObject("currentTrack").getString("id"))

        // In skip mode, previous and next on the notification become rewind and forward.
        ok("setSystemControlMode", JSONObject().put("mode", "skip"))
        awaitButtons("Rewind", "Pause", "Forward")
        host.tapNotificationButton("Forward")
        host.tapNotificationButton("Pause")
        awaitState("paused")
        // The forward tap must have moved playback to at least 15 s before the pause.
        awaitEvent("positionUpdate") { it.getDouble("position") >= 15.0 }
        awaitButtons("Rewind", "Play", "Forward")

        ok("stop")
        assertEquals("stopped", ok("getState").getString("state"))
        // After stop, the music channel's notification has no actions left.
        awaitButtons()
    }

    @Test
    fun queueOrderRepeatShuffleAndPrevious() {
        listOf("a", "b", "c", "d", "n").forEach { host.media(server.url("/files/$it"), durationMs = 60_000) }
        // startIndex 9 on a three-track queue is expected at the last index, 2.
        val loaded = ok("loadQueue", JSONObject().put("tracks", tracks("a", "b", "c")).put("startIndex", 9))
        assertEquals(2, ok("getQueue").getInt("currentIndex"))
        assertEquals(3, loaded.getInt("count"))
        // "n" goes after the current track: a,b,c,n. Moving "a" from 0 to 3 gives b,c,n,a, and the
        // current "c" shifts to index 1.
        ok("addToQueue", JSONObject().put("tracks", tracks("n")).put("position", "next"))
        ok("moveInQueue", JSONObject().put("fromIndex", 0).put("toIndex", 3))
        assertEquals(listOf("b", "c", "n", "a"), queueIds())
        assertEquals(1, ok("getQueue").getInt("currentIndex"))
        // Removing the current "c" leaves b,n,a, with index 1 now "n".
        ok("removeFromQueue", JSONObject().put("trackIds", JSONArray().put("c")))
        assertEquals(1, ok("getQueue").getInt("currentIndex"))
        // toIndex 9 is outside the queue, so it is rejected.
        assertEquals("INDEX_OUT_OF_RANGE", error("moveInQueue", JSONObject().put("fromIndex", 0).put("toIndex", 9)))

        // Past 3 s "previous" restarts the track; within 3 s it goes back one.
        ok("play", JSONObject().put("index", 1))
        awaitState("playing")
        // 3.6 s of play is past the 3 s limit, so the first previous restarts index 1; 600 ms
        // later the position is under 1 s, so the second previous moves to index 0.
        host.pass(3600)
        ok("previous")
        host.pass(600)
        assertEquals(1, ok("getState").getInt("currentIndex"))
        assertTrue(ok("getState").getDouble("position") < 1.0)
        ok("previous")
        assertEquals(0, ok("getState").getInt("currentIndex"))

        // Repeat one keeps next on the same index; repeat all wraps from the last index, 2, to 0.
        ok("setRepeatMode", JSONObject().put("mode", "one"))
        ok("next")
        assertEquals(0, ok("getState").getInt("currentIndex"))
        ok("setRepeatMode", JSONObject().put("mode", "all"))
        ok("play", JSONObject().put("index", 2))
        ok("next")
        assertEquals(0, ok("getState").getInt("currentIndex"))

        // Shuffle visits every other track once, then stops at the end with repeat off.
        ok("setRepeatMode", JSONObject().put("mode", "off"))
        // From index 0, two nexts under shuffle visit 1 and 2 in either order; a third has nothing
        // left and stops.
        ok("setShuffle", JSONObject().put("enabled", true))
        val visited = (1..2).map { ok("next"); ok("getState").getInt("currentIndex") }
        assertEquals(setOf(1, 2), visited.toSet())
        ok("next")
        assertEquals("stopped", ok("getState").getString("state"))
        assertEquals("INVALID_PARAMS", error("setPlaybackRate", JSONObject().put("rate", 2.5)))
        assertEquals("INVALID_PARAMS", error("setRepeatMode", JSONObject().put("mode", "loop")))

        // Removing the playing track plays the one that took its place, reported as a track change.
        host.events.clear()
        // The queue is b,n,a; "b" plays past 1 s so the restart of its replacement can be seen.
        ok("play", JSONObject().put("index", 0))
        awaitEvent("positionUpdate") { it.getDouble("position") >= 1.0 }
        host.events.clear()
        // Removing "b" moves "n" to index 0, which starts from the beginning, so its position is
        // under 1 s.
        ok("removeFromQueue", JSONObject().put("trackIds", JSONArray().put("b")))
        assertEquals("n", awaitEvent("trackChange").getJSONObject("track").getString("id"))
        assertTrue(awaitEvent("positionUpdate").getDouble("position") < 1.0)
        ok("clearQueue")
        // An empty queue reports a duration of 0.
        assertEquals(0.0, ok("getState").getDouble("duration"), 0.0)
    }

    @Test
    fun failuresMoveOnUntilFourInARowAndSupersededResolvesAreDropped() {
        ok("setResourceResolver", JSONObject().put("endpoint", server.url("/resolve")).put("token", "tok"))
        // Resolves for these ids fail with status 500.
        listOf("f2", "f4", "f5", "f7").forEach { server.failingTracks[it] = 500 }
        // f1 errors after 100 ms of play; "g" lasts 300 ms and then ends, moving on to f4.
        host.media(server.url("/files/f1"), durationMs = 60_000, errorAtMs = 100)
        host.media(server.url("/files/g"), durationMs = 300)
        // f3 and f6 can't be opened. Three failures, a good track that resets the count, then the
        // fourth failure in a row stops the queue before "h".
        ok("loadQueue", JSONObject().put("tracks", tracks("f1", "-f2", "f3", "-g", "-f4", "-f5", "f6", "-f7", "-h"))
            .put("autoPlay", true))
        awaitEvent("error") { it.getString("code") == "ALL_TRACKS_FAILED" }
        val codes = host.events.filter { it.getString("event") == "musicPlayer.error" }
            .map { it.getJSONObject("data").let { d -> d.getString("code") + ":" + d.getString("trackId") } }
        // Each failure reports its own code and track id in queue order; "g" is absent because it
        // played, and the final code names f7, the fourth failure in a row.
        assertEquals(listOf("PLAYBACK_FAILED:f1", "RESOLVE_FAILED:f2", "PLAYBACK_FAILED:f3", "RESOLVE_FAILED:f4",
            "RESOLVE_FAILED:f5", "PLAYBACK_FAILED:f6", "RESOLVE_FAILED:f7", "ALL_TRACKS_FAILED:f7"), codes)
        assertEquals("stopped", ok("getState").getString("state"))

        // A slow resolve for "h" is overtaken by "g"; its answer (an unplayable url) is dropped.
        host.media(server.url("/files/g"), durationMs = 60_000)
        // Both "h" and "g" lack urls, so each play waits 1 s on the resolver; the later request
        // for "g" supersedes the one for "h".
        server.resolveDelayMs = 1000
        host.events.clear()
        ok("play", JSONObject().put("index", 8))
        ok("play", JSONObject().put("index", 3))
        awaitState("playing")
        // Gives the late answer for "h" time to arrive; it must cause no error and no change of
        // track.
        host.pass(1500)
        assertTrue(host.events.none { it.getString("event") == "musicPlayer.error" })
        assertEquals(3, ok("getState").getInt("currentIndex"))
        assertEquals("playing", ok("getState").getString("state"))

        // Without a resolver, a track lacking a url fails at once with NO_RESOLVER.
        ok("clearResourceResolver")
        ok("play", JSONObject().put("index", 8))
        assertEquals("h", awaitEvent("error") { it.getString("code") == "NO_RESOLVER" }.getString("trackId"))
        // An endpoint without a token is rejected.
        assertEquals("INVALID_PARAMS", error("setResourceResolver", JSONObject().put("endpoint", server.url("/resolve"))))
    }

    /** Tracks by id, each titled with its upper-cased id; a leading "-" leaves the url out. */
    private fun tracks(vararg ids: String) = JSONArray(ids.map { id ->
        val bare = id.removePrefix("-")
        // bare equals id only when there was no leading "-", so only those tracks get a url.
        JSONObject().put("id", bare).put("title", bare.uppercase()).apply { if (bare == id) put("url", server.url("/files/$id")) }
    })

    /**
     * Prefixes "musicPlayer." and requires that a reply came back.
     */
    private fun call(method: String, params: JSONObject = JSONObject()) = host.call("musicPlayer.$method", params)!!

    /**
     * Fails with the full reply text unless ok is true, then returns only the result object.
     */
    private fun ok(method: String, params: JSONObject = JSONObject()): JSONObject =
        call(method, params).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

    /**
     * Reads the error code without checking ok; a reply lacking an error object makes
     * getJSONObject throw.
     */
    private fun error(method: String, params: JSONObject) = call(method, params).getJSONObject("error").getString("code")

    private fun queueIds() = ok("getQueue").getJSONArray("tracks").let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("id") } }

    private fun buttons(): List<String> {
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Titles of all actions on notifications in the music channel, in order; empty when no
        // such notification has actions.
        return shadowOf(manager).allNotifications.filter { it.channelId == "lecy_music_channel" }
            .flatMap { n -> n.actions.map { it.title.toString() } }
    }

    /** The data of the last event [name] that matches, waiting up to 5 s for it. */
    private fun awaitEvent(name: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        // 100 rounds of 50 ms give the 5 s limit; the newest match wins, so older events still
        // count unless events were cleared.
        repeat(100) {
            host.events.lastOrNull { it.getString("event") == "musicPlayer.$name" && match(it.getJSONObject("data")) }
                ?.let { return it.getJSONObject("data") }
            host.pass(50)
        }
        error("no musicPlayer.$name event")
    }

    private fun awaitState(state: String) = awaitEvent("stateChange") { it.getString("state") == state }

    private fun awaitButtons(vararg titles: String) {
        // Polls for up to 5 s; on timeout the assert reports the titles last seen.
        repeat(100) { if (buttons() == titles.toList()) return else host.pass(50) }
        assertEquals(titles.toList(), buttons())
    }
}
