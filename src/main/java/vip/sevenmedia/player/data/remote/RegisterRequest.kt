/*
 * Describes a device registration payload for kotlinx serialization; only deviceId is required,
 * and the other fields default to empty strings.
 */
package vip.sevenmedia.player.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    @SerialName("device_id") val deviceId: String,
    val mac: String = "",
    @SerialName("device_key") val deviceKey: String = "",
    val model: String = "",
    @SerialName("app_version") val appVersion: String = "",
)
