package vip.sevenmedia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** player_api.php with no action: the account behind the session. */
@Serializable
data class AccountInfo(@SerialName("user_info") val userInfo: UserInfo? = null)

@Serializable
data class UserInfo(
    val username: String = "",
    @SerialName("exp_date") @Serializable(with = FlexString::class) val expDate: String = "",
) {
    /** Expiry in epoch seconds; null when the account never expires. */
    val expEpoch: Long? get() = expDate.toLongOrNull()
}
