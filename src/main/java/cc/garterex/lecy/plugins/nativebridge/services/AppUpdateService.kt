/*
 * Keeps downloaded web bundles in three sibling folders under the app's files directory: current,
 * current-backup and pending. Their versions and an unconfirmed-update flag live in a private
 * SharedPreferences file. A background thread fetches a manifest, which may be resolved through
 * discovery and decrypted, and extracts a newer zip into pending. On the next cold launch,
 * performColdLaunchCheck promotes pending to current and flags it unconfirmed. The web side must
 * then call updateReady, or the launch after that restores the backup.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * When discovery is not configured or fails, manifestUrl is used as is. A blank manifestKey means
 * the manifest is read as plaintext, and a blank bundleVersion counts as "0.0.0".
 */
class AppUpdateService(
    private val context: Context,
    private val manifestUrl: String,
    private val manifestKey: String,
    private val bundleVersion: String,
    private val discoveryDomain: String = "",
    private val discoveryProviders: List<String> = emptyList(),
    private val discoveryDecoys: List<String> = emptyList()
) {

    companion object {
        private const val TAG = "MANIFEST_TN"
        private const val PREFS_NAME = "app_update_prefs"
        private const val KEY_NATIVE_VERSION = "native_version"
        private const val KEY_CURRENT_VERSION = "current_version"
        private const val KEY_PENDING_VERSION = "pending_version"
        private const val KEY_BACKUP_VERSION = "backup_version"
        /**
         * This flag is set to true when pending is promoted to current, and only updateReady sets
         * it back to false. If it is still true on a cold launch, rollbackIfNeeded reverts to the
         * backup.
         */
        private const val KEY_UPDATE_PENDING = "update_pending"

        private const val UPDATES_DIR = "web-updates"
        private const val CURRENT_DIR = "current"
        private const val BACKUP_DIR = "current-backup"
        private const val PENDING_DIR = "pending"

        private const val MANIFEST_TIMEOUT_MS = 8_000
        private const val DOWNLOAD_TIMEOUT_MS = 60_000
    }

    /**
     * Lazy, so the preferences file is opened on first use rather than at construction.
     */
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    // ── Cold Launch ──

    /**
     * Sync only: reset → rollback → apply pending → return web dir.
     */
    fun performColdLaunchCheck(): File? {
        Log.d(TAG, "Cold launch OTA check (bundleVersion=$bundleVersion)")
        // Rollback must run before applyPendingIfExists. Otherwise the bundle promoted on this
        // launch would already carry the unconfirmed flag and would be rolled back at once.
        resetIfNativeUpgraded()
        rollbackIfNeeded()
        applyPendingIfExists()
        return resolveWebDir()
    }

    private fun resetIfNativeUpgraded() {
        val currentVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) { return } ?: return
        val lastNativeVersion = prefs.getString(KEY_NATIVE_VERSION, null)
        // On the first run nothing is stored yet, so the version is only recorded. For example, a
        // stored "1.2" with "1.3" installed deletes current and pending and clears their keys, but
        // leaves the backup folder and its version key.
        if (lastNativeVersion != null && lastNativeVersion != currentVersion) {
            Log.w(TAG, "Native upgraded $lastNativeVersion → $currentVersion, clearing OTA cache")
            deleteDir(currentUpdateDir())
            deleteDir(pendingDir())
            clearUpdateState()
        }
        prefs.edit().putString(KEY_NATIVE_VERSION, currentVersion).apply()
    }

    // ── Background Check + Download (async) ──

    /**
     * Fetches manifest, downloads to pending/ if newer, notifies via callback.
     */
    fun performBackgroundCheck(onUpdateAvailable: () -> Unit) {
        // With neither a direct URL nor a discovery domain there is nothing to fetch, so no thread
        // is started.
        if (manifestUrl.isBlank() && discoveryDomain.isBlank()) return
        // All network and disk work, and the onUpdateAvailable call, run on this new thread, not
        // on the caller's thread.
        Thread {
            val manifest = fetchManifest() ?: return@Thread

            // A server-side reset removes current and pending, so the next cold launch resolves no
            // web directory.
            if (manifest.shouldForceReset) {
                Log.d(TAG, "Force reset from server, clearing current and pending")
                deleteDir(currentUpdateDir())
                deleteDir(pendingDir())
                clearUpdateState()
                return@Thread
            }
            // The same version already extracted into pending is not downloaded again; the caller
            // is only told again that it is available.
            if (prefs.getString(KEY_PENDING_VERSION, null) == manifest.version) {
                Log.d(TAG, "Version ${manifest.version} already in pending/, notifying available")
                onUpdateAvailable()
                return@Thread
            }
            // The remote version is compared with the recorded current version, or with the
            // bundled one if none is recorded.
            if (!shouldUpdate(manifest.version)) {
                Log.d(TAG, "No update needed (remote=${manifest.version})")
                return@Thread
            }
            Log.d(TAG, "Downloading ${manifest.version} to pending/")
            if (downloadToPending(manifest)) {
                // The pending version is recorded only after extraction and the rename into
                // pending have succeeded.
                prefs.edit().putString(KEY_PENDING_VERSION, manifest.version).apply()
                Log.d(TAG, "Background download complete: ${manifest.version}")
                onUpdateAvailable()
            }
        }.start()
    }

    /**
     * If pending/ exists, rename pending/ → current/, set update_pending = true.
     */
    fun applyPendingIfExists(): Boolean {
        val pending = pendingDir()
        // When there is no pending folder, no folders or preferences are touched.
        if (!pending.isDirectory) return false
        Log.d(TAG, "Applying pending bundle")
        val pendingVer = prefs.getString(KEY_PENDING_VERSION, null)
        val backup = backupDir()
        val current = currentUpdateDir()
        deleteDir(backup)
        // Any older backup is discarded first. The current bundle is then moved aside, and its
        // version is kept so a rollback can restore it.
        if (current.exists() && current.renameTo(backup)) {
            prefs.edit().putString(KEY_BACKUP_VERSION, prefs.getString(KEY_CURRENT_VERSION, null)).apply()
        }
        val success = pending.renameTo(current)
        if (success) {
            prefs.edit()
                .putBoolean(KEY_UPDATE_PENDING, true)
                .putString(KEY_CURRENT_VERSION, pendingVer ?: prefs.getString(KEY_CURRENT_VERSION, null) ?: bundledVersion())
                .remove(KEY_PENDING_VERSION)
                .apply()
            Log.d(TAG, "Pending bundle applied, version=$pendingVer")
        } else {
            // If the promotion fails, the just-made backup is moved back so the previous bundle
            // stays in use.
            if (backup.isDirectory) backup.renameTo(current)
            Log.e(TAG, "Failed to rename pending/ to current/")
        }
        return success
    }

    // ── JS Interactions ──

    fun updateReady(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // Confirming clears the rollback flag and deletes the backup, so from then on no rollback
        // to the earlier bundle is possible.
        prefs.edit().putBoolean(KEY_UPDATE_PENDING, false).apply()
        deleteDir(backupDir())
        completion(BridgeResponse.success(id, JSONObject().apply { put("confirmed", true) }))
    }

    fun updateVersion(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // The answer says "update" whenever a current folder exists, whether or not the update has
        // been confirmed.
        val source = if (currentUpdateDir().isDirectory) "update" else "bundled"
        val version = prefs.getString(KEY_CURRENT_VERSION, null) ?: bundledVersion()
        completion(BridgeResponse.success(id, JSONObject().apply {
            put("version", version)
            put("source", source)
        }))
    }

    // ── Internal ──

    private fun rollbackIfNeeded() {
        if (!prefs.getBoolean(KEY_UPDATE_PENDING, false)) return
        Log.w(TAG, "Update pending but not confirmed — rolling back")
        deleteDir(currentUpdateDir())
        val backup = backupDir()
        // Without a backup folder nothing is restored. resolveWebDir then returns null, and the
        // bundled web assets apply.
        val restored = backup.isDirectory && backup.renameTo(currentUpdateDir())
        val backupVersion = prefs.getString(KEY_BACKUP_VERSION, null)
        clearUpdateState()
        // The restored bundle is current again, under the version it had before it was backed up.
        if (restored) prefs.edit().putString(KEY_CURRENT_VERSION, backupVersion).apply()
    }

    /** Resolve manifest URL, using discovery if configured. */
    private fun resolveManifestUrl(): String {
        // Discovery is attempted only when both a domain and at least one provider are given.
        if (discoveryDomain.isBlank() || discoveryProviders.isEmpty()) {
            Log.d(TAG, "No discovery configured, using direct manifestUrl: $manifestUrl")
            return manifestUrl
        }
        Log.d(TAG, "Attempting discovery (domain=$discoveryDomain, providers=${discoveryProviders.size}, decoys=${discoveryDecoys.size})")
        val discovered = ManifestDiscoveryService.resolve(discoveryDomain, discoveryProviders, discoveryDecoys)
        if (discovered != null) {
            Log.d(TAG, "Manifest URL resolved via discovery: $discovered")
            return discovered
        }
        Log.w(TAG, "Discovery failed, falling back to configured URL: $manifestUrl")
        return manifestUrl
    }

    private fun nativeVersion(): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) { null }
    }

    private fun fetchManifest(): AppManifest? {
        val resolvedUrl = resolveManifestUrl()
        if (resolvedUrl.isBlank()) {
            Log.w(TAG, "Resolved manifest URL is blank")
            return null
        }
        var url = resolvedUrl
        val separator = if (url.contains("?")) "&" else "?"
        val version = nativeVersion()
        if (version != null) {
            url = "$url${separator}v=$version"
        }
        Log.d(TAG, "Fetching manifest from: $url")
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = MANIFEST_TIMEOUT_MS
            connection.readTimeout = MANIFEST_TIMEOUT_MS
            // Caching is turned off so each check sees the server's latest manifest.
            connection.useCaches = false
            val responseText = BufferedReader(
                InputStreamReader(connection.inputStream, Charsets.UTF_8)
            ).use { it.readText() }
            connection.disconnect()
            Log.d(TAG, "Manifest response (${responseText.length} chars): ${responseText.take(200)}")
            // Parsing runs inside this try, so JSON errors or missing required fields also end in
            // null.
            parseManifestResponse(responseText)
        } catch (e: Exception) {
            Log.e(TAG, "Manifest fetch failed: ${e.message}")
            null
        }
    }

    private fun parseManifestResponse(responseText: String): AppManifest? {
        // When a key is configured, a failed decryption returns null before any JSON is parsed.
        val manifestJson = if (manifestKey.isNotBlank()) {
            Log.d(TAG, "Manifest is encrypted, decrypting...")
            ManifestCrypto.decrypt(responseText, manifestKey) ?: run {
                Log.e(TAG, "Manifest decryption failed"); return null
            }
        } else {
            Log.d(TAG, "Manifest is plaintext (no key configured)")
            responseText
        }
        Log.d(TAG, "Parsing manifest JSON: $manifestJson")
        var json = JSONObject(manifestJson)
        // Some responses wrap the manifest in a "data" object; when it is present, only its
        // contents are read.
        if (json.has("data")) {
            json = json.getJSONObject("data")
        }

        // push_ws is stored before version and url are read, so it is saved even if those fields
        // then fail.
        persistPushWsIfPresent(json)

        return AppManifest(
            json.getString("version"),
            json.getString("url"),
            json.optBoolean("force_reset", false)
        )
    }

    // Stores push_ws from the manifest; restarts the push service if a token is saved and the URL changed.
    private fun persistPushWsIfPresent(manifest: JSONObject) {
        val pushWs = manifest.optString("push_ws", "")
        if (pushWs.isNotBlank()) {
            val pushPrefs = context.getSharedPreferences("cc.garterex.push", Context.MODE_PRIVATE)
            val oldUrl = pushPrefs.getString("push_ws_url", null) ?: ""
            pushPrefs.edit().putString("push_ws_url", pushWs).apply()
            // A token counts as present only if it is non-blank. The push service restarts only
            // when such a token exists and the URL actually changed.
            val hasToken = !(pushPrefs.getString("push_persistent_token", null) ?: "").isBlank()
            if (hasToken && pushWs != oldUrl) {
                PersistentPushService.restart(context)
            }
        }
    }

    private fun shouldUpdate(remoteVersion: String): Boolean {
        val currentVersion = prefs.getString(KEY_CURRENT_VERSION, null) ?: bundledVersion()
        return isNewerVersion(remoteVersion, currentVersion)
    }

    private fun isNewerVersion(a: String, b: String): Boolean {
        // Segments that are not integers are dropped. So "1.10" against "1.9" compares [1,10] with
        // [1,9] and is newer. "1.2" against "1.2.0" pads with zero, counts as equal, and returns
        // false.
        val aParts = a.split(".").mapNotNull { it.toIntOrNull() }
        val bParts = b.split(".").mapNotNull { it.toIntOrNull() }
        val maxLength = maxOf(aParts.size, bParts.size)

        for (i in 0 until maxLength) {
            val aPart = if (i < aParts.size) aParts[i] else 0
            val bPart = if (i < bParts.size) bParts[i] else 0
            if (aPart > bPart) return true
            if (aPart < bPart) return false
        }
        return false
    }

    private fun bundledVersion(): String {
        if (bundleVersion.isNotBlank()) return bundleVersion
        return "0.0.0"
    }

    private fun downloadToPending(manifest: AppManifest): Boolean {
        // Extraction goes into a temporary folder first, so a failed download never leaves a
        // partial pending folder.
        val tempDir = File(updatesBaseDir(), "temp-extract")
        return try {
            val downloadUrl = URL(manifest.url)
            val connection = downloadUrl.openConnection() as HttpURLConnection
            connection.connectTimeout = DOWNLOAD_TIMEOUT_MS
            connection.readTimeout = DOWNLOAD_TIMEOUT_MS
            deleteDir(tempDir)
            tempDir.mkdirs()
            ZipInputStream(BufferedInputStream(connection.inputStream)).use { zipInputStream ->
                var entry = zipInputStream.nextEntry
                while (entry != null) {
                    val entryFile = File(tempDir, entry.name)
                    // Entries whose canonical path does not resolve beneath the temp folder, such
                    // as names containing "../", are logged and skipped.
                    val insideTempDir = entryFile.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)
                    if (!insideTempDir) {
                        Log.w(TAG, "Skipping zip entry outside extraction dir: ${entry.name}")
                    } else if (entry.isDirectory) {
                        entryFile.mkdirs()
                    } else {
                        entryFile.parentFile?.mkdirs()
                        FileOutputStream(entryFile).use { outputStream ->
                            zipInputStream.copyTo(outputStream)
                        }
                    }
                    zipInputStream.closeEntry()
                    entry = zipInputStream.nextEntry
                }
            }
            connection.disconnect()
            val pending = pendingDir()
            deleteDir(pending)
            // The result of this rename is the method's result, so a failed rename reports failure
            // even though extraction finished.
            tempDir.renameTo(pending)
        } catch (_: Exception) {
            deleteDir(File(updatesBaseDir(), "temp-extract"))
            false
        }
    }

    private fun updatesBaseDir(): File {
        val dir = File(context.filesDir, UPDATES_DIR)
        // mkdirs runs on every call, so each folder path built from it has an existing parent.
        dir.mkdirs()
        return dir
    }

    private fun currentUpdateDir() = File(updatesBaseDir(), CURRENT_DIR)

    private fun backupDir() = File(updatesBaseDir(), BACKUP_DIR)

    private fun pendingDir() = File(updatesBaseDir(), PENDING_DIR)

    fun currentUpdateExists(): Boolean = currentUpdateDir().isDirectory

    fun pendingUpdateExists(): Boolean = pendingDir().isDirectory

    /** Returns the OTA web directory if an update exists, otherwise null. */
    fun resolveWebDir(): File? =
        if (currentUpdateExists()) currentUpdateDir() else null

    private fun deleteDir(dir: File) {
        if (dir.exists()) dir.deleteRecursively()
    }

    /**
     * Only the flag, current version and pending version keys are removed. The recorded native
     * version and backup version stay.
     */
    private fun clearUpdateState() {
        prefs.edit()
            .remove(KEY_UPDATE_PENDING)
            .remove(KEY_CURRENT_VERSION)
            .remove(KEY_PENDING_VERSION)
            .apply()
    }
}
