/*
 * Holds JSON items in arrival order in a process-wide list guarded by one lock. Callers can read
 * the items without removing them, or take them and empty the list in one atomic step.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import org.json.JSONArray
import org.json.JSONObject

object LaunchDataQueue {
    private val items = ArrayList<JSONObject>()
    private val lock = Any()

    fun enqueue(item: JSONObject) {
        synchronized(lock) { items.add(item) }
    }

    fun peekAll(): JSONArray = synchronized(lock) {
        JSONArray().also { arr -> items.forEach { arr.put(it) } }
    }

    fun drainAll(): JSONArray = synchronized(lock) {
        JSONArray().also { arr ->
            items.forEach { arr.put(it) }
            items.clear()
        }
    }

    fun clear() = synchronized(lock) { items.clear() }

    val isEmpty: Boolean get() = synchronized(lock) { items.isEmpty() }
}
