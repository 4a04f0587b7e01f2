package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One episode of get_series_info; "info" is an object, or an empty array when it has nothing. */
@Serializable
data class Episode(
    @Serializable(with = FlexInt::class) val id: Int = 0,
    @SerialName("episode_num") @Serializable(with = FlexInt::class) val episodeNum: Int = 0,
    val title: String = "",
    @SerialName("container_extension") val containerExtension: String = "mp4",
    val info: JsonElement? = null,
) {
    val durationText: String?
        get() = ((info as? JsonObject)?.get("duration") as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
}
