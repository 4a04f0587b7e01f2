/*
 * Wraps the player_api.php of one session. Each public method names an action and optional query
 * parameters, and the shared inline get does the work: it builds the URL, runs the call on the IO
 * dispatcher, checks the HTTP status and decodes the JSON into the requested type. All of that
 * runs inside runCatching, so a bad URL, a network error, a non-2xx status or a decode error comes
 * back as Result.failure rather than being thrown. seriesInfo and shortEpg first decode a raw
 * JsonObject and then pick their parts out with mapCatching. The companion's json and client are
 * shared by every instance, and FlatM3U also uses the client.
 */
package vip.sevenmedia.player.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import vip.sevenmedia.player.data.model.AccountInfo
import vip.sevenmedia.player.data.model.Category
import vip.sevenmedia.player.data.model.EpgListing
import vip.sevenmedia.player.data.model.Episode
import vip.sevenmedia.player.data.model.LiveStream
import vip.sevenmedia.player.data.model.SeriesInfo
import vip.sevenmedia.player.data.model.SeriesItem
import vip.sevenmedia.player.data.model.VodStream
import java.util.concurrent.TimeUnit

/** The Xtream Codes player_api.php of one [session]; every call runs off the main thread. */
class XtreamRepository(val session: Session) {

    /**
     * A null action adds no action parameter, so this is the bare player_api.php answer with
     * user_info.
     */
    suspend fun account(): Result<AccountInfo> = get(null)

    suspend fun liveCategories(): Result<List<Category>> = get("get_live_categories")

    suspend fun liveStreams(): Result<List<LiveStream>> = get("get_live_streams")

    suspend fun vodCategories(): Result<List<Category>> = get("get_vod_categories")

    /**
     * A null categoryId is dropped by get, so the request carries no category_id filter at all.
     */
    suspend fun vodStreams(categoryId: String? = null): Result<List<VodStream>> =
        get("get_vod_streams", "category_id" to categoryId)

    suspend fun seriesCategories(): Result<List<Category>> = get("get_series_categories")

    suspend fun series(categoryId: String? = null): Result<List<SeriesItem>> =
        get("get_series", "category_id" to categoryId)

    /** The series' info and its episodes grouped by season number. */
    suspend fun seriesInfo(seriesId: Int): Result<Pair<SeriesInfo, Map<String, List<Episode>>>> =
        get<JsonObject>("get_series_info", "series_id" to seriesId.toString()).mapCatching { o ->
            val info = (o["info"] as? JsonObject)?.let { json.decodeFromJsonElement<SeriesInfo>(it) } ?: SeriesInfo()
            // A missing or non-object "episodes" gives an empty map. Each key is a season whose
            // array decodes to its episodes; one bad array fails the whole result through
            // mapCatching.
            val episodes = (o["episodes"] as? JsonObject).orEmpty()
                .mapValues { (_, list) -> json.decodeFromJsonElement<List<Episode>>(list) }
            info to episodes
        }

    /**
     * A missing epg_listings gives an empty list. A listings value that does not decode turns into
     * a failure rather than a throw.
     */
    suspend fun shortEpg(streamId: Int, limit: Int): Result<List<EpgListing>> =
        get<JsonObject>("get_short_epg", "stream_id" to streamId.toString(), "limit" to limit.toString())
            .mapCatching { o -> o["epg_listings"]?.let { json.decodeFromJsonElement<List<EpgListing>>(it) }.orEmpty() }

    /**
     * get must be inline so that T can be reified, which decodeFromString needs in order to know
     * its target type at runtime.
     */
    private suspend inline fun <reified T> get(action: String?, vararg params: Pair<String, String?>): Result<T> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = (session.baseUrl.trimEnd('/') + "/player_api.php").toHttpUrl().newBuilder()
                    .addQueryParameter("username", session.username)
                // The token replaces the password only when it is non-blank, which is the same
                // test Session.secret uses for the stream paths.
                if (session.token.isNullOrBlank()) url.addQueryParameter("password", session.password)
                else url.addQueryParameter("token", session.token)
                if (action != null) url.addQueryParameter("action", action)
                // Null-valued parameters are skipped here, which is how the optional category_id
                // disappears.
                params.forEach { (k, v) -> if (v != null) url.addQueryParameter(k, v) }
                // use closes the response even when check or decoding throws.
                client.newCall(Request.Builder().url(url.build()).build()).execute().use { r ->
                    check(r.isSuccessful) { "HTTP ${r.code}" }
                    json.decodeFromString<T>(r.body!!.string())
                }
            }
        }

    companion object {
        /**
         * ignoreUnknownKeys lets the models declare only the fields they read. coerceInputValues
         * turns a null sent for a non-null field into the field's default. isLenient accepts
         * loosely formatted values, such as unquoted strings.
         */
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }
        /** Shared with FlatM3U, so plain playlists and player_api.php use one connection pool. */
        internal val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
