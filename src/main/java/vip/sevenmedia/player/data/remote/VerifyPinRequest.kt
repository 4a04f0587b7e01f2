/*
 * Pairs a device id, keyed as device_id, with a PIN for kotlinx serialization.
 */
package vip.sevenmedia.player.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyPinRequest(
    @SerialName("device_id") val deviceId: String,
    val pin: String,
)
