/*
 * Holds one EPG programme entry read by kotlinx.serialization, with every field defaulting to an
 * empty string when absent. Computed getters turn the raw text into display strings and numeric
 * timestamps on each access.
 */
package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 一条 EPG 节目。title/description 可能是 base64，timestamp 是时间戳字符串。
 */
@Serializable
data class EpgListing(
    @Serializable(with = FlexString::class) val title: String = "",
    @Serializable(with = FlexString::class) val description: String = "",
    val start: String = "",
    val end: String = "",
    @SerialName("start_timestamp")
    @Serializable(with = FlexString::class)
    val startTimestamp: String = "",
    @SerialName("stop_timestamp")
    @Serializable(with = FlexString::class)
    val stopTimestamp: String = ""
) {
    /**
     * Recomputed on every read, because nothing is cached; the result depends only on
     * Base64Util.maybeDecode.
     */
    val titleText: String get() = Base64Util.maybeDecode(title)
    val descriptionText: String get() = Base64Util.maybeDecode(description)
    /**
     * toLongOrNull yields null for the empty default or any non-numeric text, so "" gives null
     * while "1700000000" gives 1700000000L.
     */
    val startEpoch: Long? get() = startTimestamp.toLongOrNull()
    val stopEpoch: Long? get() = stopTimestamp.toLongOrNull()
}
