// Stand-in for the app's activation panel (a licence/trial server that can't be had here).
// It ALWAYS REFUSES: every register and status answer says "expired" with no playlists.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.util.concurrent.ConcurrentHashMap

/** The paths PanelApi calls; [priceEur] and [payUrl] are this stand-in's own settings. */
class PanelStub(port: Int = 0, val priceEur: Int = 15, val payUrl: String = "https://pay.example/activate") :
    LoopbackServer(port) {

    /** Each registered device: device id to its registration (device_id, mac, device_key, model, app_version). */
    val devices: MutableMap<String, Map<String, String>> = ConcurrentHashMap()

    override fun handle(call: Call): Reply = when (call.path) {
        "/api/device/register" -> {
            val reg = Json.parseToJsonElement(call.body) as JsonObject
            val fields = reg.mapValues { it.value.jsonPrimitive.content }
            devices[fields.getValue("device_id")] = fields
            refusal(fields.getValue("device_id"))
        }
        "/api/device/status" -> refusal(call.query["device_id"].orEmpty())
        else -> Reply(404, "text/plain", "not found")
    }

    private fun refusal(deviceId: String): Reply {
        val known = devices[deviceId].orEmpty()
        val data = buildJsonObject {
            put("state", "expired")
            putJsonArray("playlists") {}
            put("mac", known["mac"].orEmpty())
            put("device_key", known["device_key"].orEmpty())
            put("days_left", 0)
            put("price_eur", priceEur)
            put("pay_url", payUrl)
        }
        return Reply(200, "application/json", buildJsonObject { put("data", data) }.toString())
    }
}
