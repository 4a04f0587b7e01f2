package vip.sevenmedia.player.data.remote

import java.net.URI

/**
 * Normalizes whatever the user typed as a panel URL into the canonical server_url to use:
 * an absolute `http(s)://host[:port]/` base with no path or query.
 *
 * Accepts a bare host, a host with port, a full base, or a whole Xtream API endpoint such as a
 * `player_api.php` URL; the latter collapses to its base.
 */
object ServerUrl {

    /** Canonical base (scheme://host[:port]/), or "" if [raw] carries no host at all. */
    fun normalize(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return s
        // No scheme given → default to https.
        if (!s.contains("://")) s = "https://$s"
        return try {
            val u = URI(s)
            val scheme = (u.scheme ?: "https").lowercase()
            val host = u.host ?: return ""
            // URI reports -1 when no port is given, so only an explicit port is kept.
            val port = if (u.port > 0) ":${u.port}" else ""
            "$scheme://$host$port/"
        } catch (_: Exception) {
            // Unparseable (e.g. stray spaces): fall back to the part before any /player_api,
            // with trailing slashes collapsed to one.
            s.substringBefore("/player_api").trimEnd('/') + "/"
        }
    }

    /** True if [raw] resolves to a usable http(s) base URL. */
    fun isValid(raw: String): Boolean {
        val n = normalize(raw)
        return n.startsWith("http") && n.length > "https://".length + 1
    }
}
