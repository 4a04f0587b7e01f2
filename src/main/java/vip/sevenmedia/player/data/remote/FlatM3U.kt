package vip.sevenmedia.player.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import vip.sevenmedia.player.data.XtreamRepository

/** A channel of a plain M3U playlist (the app's flat mode). */
data class FlatChannel(val name: String, val url: String, val logo: String?, val group: String)

/** Downloads and parses a plain M3U: each #EXTINF line with the URL that follows it. */
object FlatM3U {
    private val attr = Regex("""([\w-]+)="([^"]*)"""")

    suspend fun fetch(url: String): List<FlatChannel> = withContext(Dispatchers.IO) {
        XtreamRepository.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            check(r.isSuccessful) { "HTTP ${r.code}" }
            parse(r.body!!.string())
        }
    }

    fun parse(text: String): List<FlatChannel> {
        val out = mutableListOf<FlatChannel>()
        var info: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", true) -> info = line
                line.isEmpty() || line.startsWith("#") -> {}
                info != null -> {
                    // The name follows the first comma outside the quoted attributes.
                    var quoted = false
                    val comma = info.indexOfFirst { c -> if (c == '"') quoted = !quoted; c == ',' && !quoted }
                    val head = if (comma < 0) info else info.substring(0, comma)
                    val attrs = attr.findAll(head).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                    val name = (if (comma < 0) "" else info.substring(comma + 1).trim()).ifBlank { attrs["tvg-name"] ?: line }
                    out += FlatChannel(name, line, attrs["tvg-logo"]?.takeIf { it.isNotBlank() }, attrs["group-title"].orEmpty())
                    info = null
                }
            }
        }
        return out
    }
}
