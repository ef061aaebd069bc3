package cc.garterex.lecy.plugins.nativebridge

/**
 * Fixed settings of the bridge. The update manifest's URL can be discovered from a TXT record of
 * the discovery domain, asked of these DNS-over-HTTPS providers (JSON API) in turn; the decoy names
 * are asked alongside, so the discovery domain is not the only name a provider sees.
 */
object NativeBridgeConfig {
    val DISCOVERY_PROVIDERS: List<String> = listOf(
        "https://dns.google/resolve",
        "https://cloudflare-dns.com/dns-query",
    )
    val DISCOVERY_DECOYS: List<String> = listOf(
        "www.wikipedia.org",
        "www.openstreetmap.org",
    )
}
