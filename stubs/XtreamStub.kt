// Stand-in for an Xtream Codes server (player_api.php, get.php, stream paths), which can't be had here.
// It answers from the catalogue in stubs/catalogue.json.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

class XtreamStub(catalogue: File = File("stubs/catalogue.json"), port: Int = 0) : LoopbackServer(port) {
    private val data = Json.parseToJsonElement(catalogue.readText()).jsonObject
    private val account = data.getValue("account").jsonObject
    val username = account.str("username")
    val password = account.str("password")
    val token = account.str("token")

    private fun list(key: String) = data[key]?.jsonArray.orEmpty().map { it.jsonObject }

    override fun handle(call: Call): Reply {
        val p = call.path
        return when {
            p == "/player_api.php" -> if (authorized(call.query)) api(call.query) else json(401, """{"user_info":{"auth":0}}""")
            p == "/get.php" -> if (authorized(call.query)) m3u(credentialed = true) else Reply(401, "text/plain", "refused")
            p == "/playlist.m3u" -> m3u(credentialed = false)
            p.startsWith("/direct/") -> stream(p.removePrefix("/direct/"), "live")
            else -> {
                // /{live|movie|series}/U/P/file
                val parts = p.trim('/').split('/')
                if (parts.size != 4 || parts[0] !in setOf("live", "movie", "series")) Reply(404, "text/plain", "not found")
                else if (parts[1] != username || (parts[2] != password && parts[2] != token)) Reply(403, "text/plain", "refused")
                else stream(parts[3], parts[0])
            }
        }
    }

    private fun authorized(q: Map<String, String>) =
        q["username"] == username && (q["password"] == password || (q["password"].isNullOrEmpty() && q["token"] == token))

    private fun api(q: Map<String, String>): Reply {
        fun byCategory(items: List<JsonObject>) = q["category_id"]?.let { c -> items.filter { it.str("category_id") == c } } ?: items
        return when (q["action"]) {
            null -> json(200, buildJsonObject {
                put("user_info", buildJsonObject {
                    put("username", username); put("password", password); put("auth", 1); put("status", "Active")
                    put("exp_date", account.str("exp_date"))
                })
                put("server_info", buildJsonObject { put("url", "127.0.0.1"); put("server_protocol", "http") })
            }.toString())
            "get_live_categories" -> json(200, JsonArray(list("live_categories")).toString())
            "get_vod_categories" -> json(200, JsonArray(list("vod_categories")).toString())
            "get_series_categories" -> json(200, JsonArray(list("series_categories")).toString())
            "get_live_streams" -> json(200, JsonArray(byCategory(list("live_streams"))).toString())
            "get_vod_streams" -> json(200, JsonArray(byCategory(list("vod_streams"))).toString())
            "get_series" -> json(200, JsonArray(byCategory(list("series")).map { JsonObject(it - "seasons") }).toString())
            "get_series_info" -> {
                val s = list("series").firstOrNull { it.str("series_id") == q["series_id"] } ?: return json(404, "[]")
                json(200, buildJsonObject {
                    put("info", buildJsonObject { put("name", s.str("name")); put("plot", s.str("plot")); put("cover", s.str("cover")) })
                    put("episodes", JsonObject(s.getValue("seasons").jsonObject.mapValues { (season, eps) ->
                        JsonArray(eps.jsonArray.map { e ->
                            val o = e.jsonObject
                            JsonObject(o - "duration" + mapOf(
                                "season" to Json.parseToJsonElement(season),
                                "info" to buildJsonObject { put("duration", o.str("duration")) },
                            ))
                        })
                    }))
                }.toString())
            }
            "get_short_epg" -> json(200, buildJsonObject { put("epg_listings", shortEpg(q)) }.toString())
            else -> json(400, "[]")
        }
    }

    /** The channel's programmes from the current half hour on, titles and descriptions base64 as the protocol sends them. */
    private fun shortEpg(q: Map<String, String>): JsonElement {
        val programmes = data["epg"]?.jsonObject?.get(q["stream_id"])?.jsonArray.orEmpty().map { it.jsonObject }
        val limit = q["limit"]?.toIntOrNull() ?: 4
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val b64 = Base64.getEncoder()
        // Unlike a server with a real schedule, this stub lays programmes end to end from the
        // start of the current half hour, in catalogue order. For example, 10:47 gives a first
        // start of 10:30, and a 60-minute programme then ends at 11:30.
        var start = System.currentTimeMillis() / 1000 / 1800 * 1800
        return buildJsonArray {
            programmes.take(limit).forEachIndexed { i, pr ->
                val end = start + pr.getValue("minutes").jsonPrimitive.int * 60
                add(buildJsonObject {
                    put("id", "${q["stream_id"]}-$i")
                    put("title", b64.encodeToString(pr.str("title").toByteArray()))
                    put("description", b64.encodeToString(pr.str("description").toByteArray()))
                    put("start", fmt.format(Date(start * 1000)))
                    put("end", fmt.format(Date(end * 1000)))
                    put("start_timestamp", start.toString())
                    put("stop_timestamp", end.toString())
                })
                start = end
            }
        }
    }

    /** get.php's m3u_plus with Xtream stream URLs, or the plain playlist with direct URLs. */
    private fun m3u(credentialed: Boolean): Reply {
        val names = list("live_categories").associate { it.str("category_id") to it.str("category_name") }
        val text = buildString {
            append("#EXTM3U\n")
            for (s in list("live_streams")) {
                val id = s.str("stream_id")
                val logo = s.str("stream_icon").takeIf { it.isNotEmpty() }?.let { url + it }.orEmpty()
                append("#EXTINF:-1 tvg-id=\"${s.str("epg_channel_id")}\" tvg-name=\"${s.str("name")}\" tvg-logo=\"$logo\" ")
                append("group-title=\"${names[s.str("category_id")].orEmpty()}\",${s.str("name")}\n")
                append(if (credentialed) "${url}live/$username/$password/$id.m3u8\n" else "${url}direct/$id.m3u8\n")
            }
        }
        return Reply(200, "audio/x-mpegurl", text)
    }

    /** An HLS playlist and its segments for a live channel, a file for a movie or an episode; unknown ids are refused. */
    private fun stream(file: String, kind: String): Reply {
        val id = file.substringBefore('.').substringBefore('_')
        val known = when (kind) {
            "live" -> list("live_streams").any { it.str("stream_id") == id }
            "movie" -> list("vod_streams").any { it.str("stream_id") == id }
            else -> list("series").any { s -> s.getValue("seasons").jsonObject.values.any { eps -> eps.jsonArray.any { it.jsonObject.str("id") == id } } }
        }
        if (!known) return Reply(404, "text/plain", "no such stream")
        return when {
            file.endsWith(".m3u8") -> {
                // This stub stores no segments. The media sequence is the clock counted in
                // 6-second steps, so each reload of the playlist can name three new segment files,
                // and all of them get the same null packets.
                val seq = System.currentTimeMillis() / 6000
                Reply(200, "application/vnd.apple.mpegurl", buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
                    for (n in seq until seq + 3) append("#EXTINF:6.0,\n${id}_$n.ts\n")
                })
            }
            else -> Reply(200, if (file.endsWith(".ts")) "video/mp2t" else "video/mp4", nullPackets())
        }
    }

    /** MPEG-TS null packets (PID 0x1FFF): a well-formed segment with no programme in it. */
    private fun nullPackets() = ByteArray(188 * 16).also { b ->
        for (i in b.indices step 188) { b[i] = 0x47; b[i + 1] = 0x1F; b[i + 2] = 0xFF.toByte(); b[i + 3] = 0x10 }
    }

    private fun json(status: Int, text: String) = Reply(status, "application/json", text)

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
}
