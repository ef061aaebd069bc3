/*
 * Holds one bottom nav tab's id, label and icon URL.
 */
package cc.garterex.lecy.plugins.nativebridge.services

data class BottomNavTabConfig(
    val id: String,
    val label: String,
    val iconUrl: String
)
