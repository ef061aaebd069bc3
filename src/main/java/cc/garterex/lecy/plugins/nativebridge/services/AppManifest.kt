/*
 * Immutable value holding a version string, a URL and a force-reset flag.
 */
package cc.garterex.lecy.plugins.nativebridge.services

data class AppManifest(
    val version: String,
    val url: String,
    val shouldForceReset: Boolean
)
