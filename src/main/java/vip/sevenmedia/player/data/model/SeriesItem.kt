package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of get_series. */
@Serializable
data class SeriesItem(
    @SerialName("series_id") @Serializable(with = FlexInt::class) val seriesId: Int = 0,
    val name: String = "",
    val cover: String = "",
)

/** The "info" block of get_series_info. */
@Serializable
data class SeriesInfo(
    val name: String = "",
    val plot: String = "",
)
