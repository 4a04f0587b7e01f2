package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Live TV stream.
 *
 * directUrl is not part of the serialized form; it is null unless set explicitly.
 */
@Serializable
data class LiveStream(
    val name: String = "",
    @SerialName("stream_id") @Serializable(with = FlexInt::class) val streamId: Int = 0,
    @SerialName("stream_icon") val streamIcon: String = "",
    @SerialName("epg_channel_id") @Serializable(with = FlexString::class) val epgChannelId: String = "",
    @SerialName("category_id") @Serializable(with = FlexString::class) val categoryId: String = "",
    @SerialName("tv_archive") @Serializable(with = FlexInt::class) val tvArchive: Int = 0,
    @Serializable(with = FlexInt::class) val num: Int = 0,
    @Transient val directUrl: String? = null,
)
