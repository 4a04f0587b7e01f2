package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A live, VOD or series category. */
@Serializable
data class Category(
    @SerialName("category_id") @Serializable(with = FlexString::class) val categoryId: String = "",
    @SerialName("category_name") val categoryName: String = "",
)
