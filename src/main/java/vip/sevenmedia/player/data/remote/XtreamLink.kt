package vip.sevenmedia.player.data.remote

import java.net.URI
import java.net.URLDecoder
import vip.sevenmedia.player.data.Session

/**
 * Parses an Xtream Codes panel URL of the form
 *   `scheme://host[:port]/...?username=U&password=P` (or `?username=U&token=T`)
 * into a [Session].
 */
object XtreamLink {

    /** Returns a [Session] if [rawUrl] carries a username together with a password or a token;
     *  null otherwise. */
    fun toSession(rawUrl: String): Session? {
        val s = rawUrl.trim()
        if (s.isEmpty()) return null
        return try {
            val u = URI(s)
            // Unlike ServerUrl, a missing scheme rejects the link instead of defaulting to https.
            val scheme = (u.scheme ?: return null).lowercase()
            val host = u.host ?: return null
            val port = if (u.port > 0) ":${u.port}" else ""
            val server = "$scheme://$host$port/"
            // Parse the raw (still percent-encoded) query so "&"/"=" inside a password stay safe.
            val params = (u.rawQuery ?: "").split('&').mapNotNull { pair ->
                val i = pair.indexOf('=')
                // Pairs with no '=' or with an empty key are dropped.
                if (i <= 0) null
                else dec(pair.substring(0, i)) to dec(pair.substring(i + 1))
            }.toMap()
            // When a key repeats, toMap keeps its last value.
            val user = params["username"]
            val pass = params["password"]
            val token = params["token"]
            when {
                // Password auth wins when both a password and a token are present.
                !user.isNullOrBlank() && !pass.isNullOrBlank() -> Session(server, user, pass)
                // Token-auth portals (?token=…) carry a username but no password — bearer-token session.
                !user.isNullOrBlank() && !token.isNullOrBlank() -> Session(server, user, "", token = token)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A malformed escape such as a lone '%' keeps the raw text instead of rejecting the link.
     */
    private fun dec(v: String) = try {
        URLDecoder.decode(v, "UTF-8")
    } catch (_: Exception) {
        v
    }
}
