/*
 * Keeps an ordered list of tracks and a current position, and works out which index should play
 * next or before under a repeat mode and optional shuffle. Each change (load, add, remove, move)
 * first edits the track list, then repairs currentIndex so it still points at a sensible track,
 * and, while shuffle is on, rebuilds the shuffled index order with the current track at its head.
 * nextTrackIndex and previousTrackIndex only read that state and return an index; they never move
 * currentIndex themselves.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import java.util.Collections

class MusicQueueManager {

    /**
     * Reports the position before and after a load, so a caller can tell whether the current track
     * changed.
     */
    data class LoadResult(
        val previousIndex: Int,
        val currentIndex: Int
    )

    private val tracks = mutableListOf<MusicPlayerService.Track>()
    /**
     * Track indices in shuffled play order; kept empty while shuffle is off.
     */
    private var shuffleOrder: MutableList<Int> = mutableListOf()

    /**
     * -1 means no current track. Other methods treat any negative value as "nothing selected", and
     * currentTrack returns null for an index outside the list.
     */
    var currentIndex: Int = -1

    var isShuffleEnabled: Boolean = false
        private set

    fun loadQueue(newTracks: List<MusicPlayerService.Track>, startIndex: Int?): LoadResult {
        val previous = currentIndex
        tracks.clear()
        tracks.addAll(newTracks)
        shuffleOrder.clear()

        currentIndex = when {
            tracks.isEmpty() -> -1
            // An out-of-range start is clamped: startIndex 9 with 4 tracks becomes 3, and -2
            // becomes 0.
            startIndex != null -> startIndex.coerceIn(0, tracks.size - 1)
            else -> 0
        }

        if (isShuffleEnabled) {
            rebuildShuffleOrder(preserveCurrent = true)
        }

        return LoadResult(previousIndex = previous, currentIndex = currentIndex)
    }

    fun addToQueue(
        newTracks: List<MusicPlayerService.Track>,
        position: String
    ) {
        if (newTracks.isEmpty()) return
        val currentBeforeInsert = currentIndex
        // "next" inserts right after the current track; any other position string, or having no
        // current track, appends to the end.
        if (position == "next" && currentBeforeInsert >= 0) {
            // Inserting after the current track leaves currentIndex pointing at the same track.
            // Example: with 5 tracks and current 1, new tracks go in at 2.
            val insertAt = (currentBeforeInsert + 1).coerceAtMost(tracks.size)
            tracks.addAll(insertAt, newTracks)
        } else {
            tracks.addAll(newTracks)
        }

        // Adding to an empty queue makes its first track current.
        if (currentIndex < 0 && tracks.isNotEmpty()) {
            currentIndex = 0
        }

        if (isShuffleEnabled) {
            rebuildShuffleOrder(preserveCurrent = true)
        }
    }

    fun removeFromQueue(trackIds: Set<String>): Int {
        if (trackIds.isEmpty() || tracks.isEmpty()) return 0
        // The snapshot keeps the original positions, so the counts below are measured before
        // anything shifts.
        val beforeSnapshot = tracks.toList()
        val beforeCurrent = currentIndex

        val removedCount = beforeSnapshot.withIndex().count { (_, track) -> track.id in trackIds }
        if (removedCount == 0) return 0

        // Each removed track ahead of the current one shifts it left by one. Example: tracks A B C
        // D with current 2 (C), removing A and C gives movedFrontCount 1 and removedCurrent true.
        // The new index is 1, which is D, the track that followed C.
        val movedFrontCount = beforeSnapshot.withIndex().count { (index, track) ->
            track.id in trackIds && index < beforeCurrent
        }
        val removedCurrent = beforeSnapshot.withIndex().any { (index, track) ->
            track.id in trackIds && index == beforeCurrent
        }

        tracks.clear()
        tracks.addAll(beforeSnapshot.filterNot { it.id in trackIds })

        currentIndex = when {
            tracks.isEmpty() -> -1
            // If the removed current track was last, the clamp falls back to the new last track.
            removedCurrent -> (beforeCurrent - movedFrontCount).coerceIn(0, tracks.size - 1)
            else -> (beforeCurrent - movedFrontCount).coerceAtLeast(0)
        }

        if (isShuffleEnabled) {
            rebuildShuffleOrder(preserveCurrent = true)
        }

        return removedCount
    }

    fun moveInQueue(from: Int, to: Int): Boolean {
        if (from !in tracks.indices || to !in tracks.indices || from == to) return false

        val item = tracks.removeAt(from)
        tracks.add(to, item)

        // Keeps currentIndex on the same track. Example: with 5 tracks and current 2, moving 0 to
        // 3 shifts it down to 1; moving 4 to 1 shifts it up to 3.
        currentIndex = when {
            currentIndex == from -> to
            from < currentIndex && to >= currentIndex -> currentIndex - 1
            from > currentIndex && to <= currentIndex -> currentIndex + 1
            else -> currentIndex
        }

        if (isShuffleEnabled) {
            rebuildShuffleOrder(preserveCurrent = true)
        }

        return true
    }

    fun clear() {
        tracks.clear()
        currentIndex = -1
        shuffleOrder.clear()
    }

    /**
     * Returns a copy, so callers cannot change the queue through it.
     */
    fun tracks(): List<MusicPlayerService.Track> = tracks.toList()

    fun trackAt(index: Int): MusicPlayerService.Track? = tracks.getOrNull(index)

    fun currentTrack(): MusicPlayerService.Track? = tracks.getOrNull(currentIndex)

    fun count(): Int = tracks.size

    fun updateTrack(
        trackId: String,
        updater: (MusicPlayerService.Track) -> MusicPlayerService.Track
    ): Int {
        // Only the first track with a matching id is replaced; the return value is its index, or
        // -1 when no track matches.
        val index = tracks.indexOfFirst { it.id == trackId }
        if (index >= 0) {
            tracks[index] = updater(tracks[index])
        }
        return index
    }

    fun nextTrackIndex(repeatMode: MusicPlayerService.RepeatMode): Int? {
        if (tracks.isEmpty()) return null
        if (repeatMode == MusicPlayerService.RepeatMode.ONE && currentIndex >= 0) {
            return currentIndex
        }

        if (currentIndex < 0) {
            // With no current track, playback starts at the head of the shuffle order, or at index
            // 0 when shuffle is off.
            return if (isShuffleEnabled) shuffleOrder.firstOrNull() else 0
        }

        return if (isShuffleEnabled) {
            // Steps through the shuffle order rather than the list. Example: with order [2,0,3,1]
            // and current 3 the next index is 1; with current 1 it wraps to 2 only under ALL,
            // otherwise it returns null.
            val cursor = shuffleOrder.indexOf(currentIndex)
            if (cursor < 0) null
            else if (cursor + 1 < shuffleOrder.size) shuffleOrder[cursor + 1]
            else if (repeatMode == MusicPlayerService.RepeatMode.ALL) shuffleOrder.firstOrNull()
            else null
        } else {
            val nextIndex = currentIndex + 1
            when {
                nextIndex < tracks.size -> nextIndex
                repeatMode == MusicPlayerService.RepeatMode.ALL -> 0
                else -> null
            }
        }
    }

    fun previousTrackIndex(repeatMode: MusicPlayerService.RepeatMode): Int? {
        if (tracks.isEmpty()) return null
        if (repeatMode == MusicPlayerService.RepeatMode.ONE && currentIndex >= 0) {
            return currentIndex
        }

        if (currentIndex < 0) {
            // With no current track, stepping back starts from the end of the play order.
            return if (isShuffleEnabled) shuffleOrder.lastOrNull() else tracks.size - 1
        }

        return if (isShuffleEnabled) {
            val cursor = shuffleOrder.indexOf(currentIndex)
            if (cursor < 0) null
            else if (cursor - 1 >= 0) shuffleOrder[cursor - 1]
            else if (repeatMode == MusicPlayerService.RepeatMode.ALL) shuffleOrder.lastOrNull()
            else null
        } else {
            val prevIndex = currentIndex - 1
            when {
                prevIndex >= 0 -> prevIndex
                repeatMode == MusicPlayerService.RepeatMode.ALL -> tracks.size - 1
                else -> null
            }
        }
    }

    fun setShuffle(enabled: Boolean) {
        // Setting the same value again keeps the existing order instead of reshuffling.
        if (isShuffleEnabled == enabled) return
        isShuffleEnabled = enabled
        if (enabled) {
            rebuildShuffleOrder(preserveCurrent = true)
        } else {
            shuffleOrder.clear()
        }
    }

    private fun rebuildShuffleOrder(preserveCurrent: Boolean) {
        val indices = tracks.indices.toMutableList()
        if (indices.isEmpty()) {
            shuffleOrder.clear()
            return
        }
        // Putting the current track first lets next walk every other track once before reaching
        // the end of the order.
        Collections.shuffle(indices)
        // Keep the current track at the head of the shuffled order
        if (preserveCurrent && currentIndex >= 0) {
            val pos = indices.indexOf(currentIndex)
            if (pos >= 0) {
                val current = indices.removeAt(pos)
                indices.add(0, current)
            }
        }
        shuffleOrder = indices
    }
}
