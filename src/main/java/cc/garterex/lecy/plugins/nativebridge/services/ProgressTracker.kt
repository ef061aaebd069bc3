package cc.garterex.lecy.plugins.nativebridge.services

/**
 * Counts the bytes of one upload and throttles its progress events: an event is due when at least
 * 1% more of the total was sent, when 200 ms passed since the last one, or when the upload is
 * complete. A [totalBytes] of -1 (or 0) means the size is unknown, so only the time rule applies.
 * Used from the single thread that writes the request body.
 */
class ProgressTracker(val totalBytes: Long) {

    var bytesSent: Long = 0L
        private set

    private var lastEmittedBytes = 0L
    // Zero, so the first chunk always emits.
    private var lastEmittedAt = 0L

    fun record(n: Long) {
        bytesSent += n
    }

    fun shouldEmit(): Boolean {
        if (bytesSent == lastEmittedBytes) return false
        if (totalBytes > 0 && bytesSent >= totalBytes) return true
        if (totalBytes > 0 && (bytesSent - lastEmittedBytes) * 100 >= totalBytes) return true
        return System.currentTimeMillis() - lastEmittedAt >= MIN_INTERVAL_MS
    }

    fun markEmitted() {
        lastEmittedBytes = bytesSent
        lastEmittedAt = System.currentTimeMillis()
    }

    private companion object {
        const val MIN_INTERVAL_MS = 200L
    }
}
