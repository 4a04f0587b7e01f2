package vip.sevenmedia.player.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The activation panel: registers the device and answers its state. */
interface PanelApi {
    @POST("api/device/register")
    suspend fun register(@Body req: RegisterRequest): PanelResponse

    @GET("api/device/status")
    suspend fun status(@Query("device_id") deviceId: String): PanelResponse
}

@Serializable
data class PanelResponse(val data: DeviceStatus? = null)

/** state is "active", "trial", "expired" or "blocked"; a granted device carries its playlists. */
@Serializable
data class DeviceStatus(
    val state: String = "",
    val playlists: List<AppPlaylist> = emptyList(),
    val mac: String = "",
    @SerialName("device_key") val deviceKey: String = "",
    @SerialName("days_left") val daysLeft: Long = 0,
    @SerialName("price_eur") val priceEur: Int = 10,
    @SerialName("pay_url") val payUrl: String = "",
)

/** A playlist line the panel holds for the device: an Xtream link or a plain M3U address. */
@Serializable
data class AppPlaylist(val url: String)
