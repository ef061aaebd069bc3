package cc.garterex.lecy.plugins.nativebridge.services

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of the local files handed to the web page (recordings, picked files and
 * media). The page only sees an opaque fileId, which later routes (file.upload, file.open) turn back
 * into the local path; file.release forgets the id. Safe to use from any thread.
 */
object FileHandleRegistry {

    /** [webPath] is the URL the WebView loads the file by; [path] is the file on disk. */
    private data class Handle(val path: String, val webPath: String)

    private val handles = ConcurrentHashMap<String, Handle>()

    /** Registers a local file and returns a new fileId for it; each call gives a fresh id. */
    fun register(path: String, webPath: String): String {
        val fileId = UUID.randomUUID().toString()
        handles[fileId] = Handle(path, webPath)
        return fileId
    }

    /** The local absolute path behind [fileId], or null when the id is unknown or released. */
    fun resolve(fileId: String): String? = handles[fileId]?.path

    // Releasing only forgets the id; the file itself stays where its service put it.
    fun release(fileId: String) {
        handles.remove(fileId)
    }

    fun release(ids: List<String>) {
        ids.forEach { handles.remove(it) }
    }
}
