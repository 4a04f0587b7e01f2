/*
 * Holds one stream entry decoded from JSON with kotlinx.serialization, mapping the snake_case keys
 * onto camelCase properties.
 */
package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object lacking any key still decodes, with
 * containerExtension falling back to mp4.
 */
@Serializable
data class VodStream(
    val name: String = "",
    @SerialName("stream_id") @Serializable(with = FlexInt::class)  val streamId: Int = 0,
    @SerialName("stream_icon") val streamIcon: String = "",
    @SerialName("category_id") @Serializable(with = FlexString::class) val categoryId: String = "",
    @SerialName("container_extension") val containerExtension: String = "mp4",
    @Serializable(with = FlexString::class) val rating: String = "",
    val plot: String = "",
    val genre: String = "",
    val releaseDate: String = ""
)
