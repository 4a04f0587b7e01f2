/*
 * Describes a movie entry decoded with kotlinx serialization; any key missing from the input takes
 * its default.
 */
package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without a container_extension key, the extension decodes as mp4.
 */
@Serializable
data class MovieData(
    @SerialName("stream_id") @Serializable(with = FlexInt::class) val streamId: Int = 0,
    val name: String = "",
    @SerialName("container_extension") val containerExtension: String = "mp4",
)
