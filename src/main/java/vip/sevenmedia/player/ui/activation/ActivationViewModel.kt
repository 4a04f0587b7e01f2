/*
 * Drives the activation screen's observable state. start launches a coroutine in viewModelScope
 * that registers the device with the panel and then polls its status every 5 s. Each response goes
 * through handle, which copies its fields into Compose state and decides whether the coroutine
 * stops. onActivated runs only after applyFirstUsable accepts a playlist. retry clears the start
 * guard so that start can launch again.
 */
package vip.sevenmedia.player.ui.activation

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.remote.DeviceStatus
import vip.sevenmedia.player.data.remote.RegisterRequest

/**
 * Activation/onboarding flow:
 *  1. registers the device,
 *  2. polls the device status every 5 s,
 *  3. shows MAC + device key + remaining days + pay/activation URL while no playlist,
 *  4. as soon as the backend returns a usable playlist, applies it and calls onActivated,
 *  5. shows EXPIRED / BLOCKED when the subscription ends.
 */
class ActivationViewModel : ViewModel() {

    /**
     * Compose-observable fields with private setters, so only this class writes them and the UI
     * recomposes on each change.
     */
    var state by mutableStateOf(ActivationState.LOADING); private set
    var mac by mutableStateOf("");          private set
    var deviceKey by mutableStateOf("");    private set
    var daysLeft by mutableStateOf(0L); private set
    var priceEur by mutableStateOf(10); private set
    var payUrl by mutableStateOf("https://tvpanel.example/"); private set
    var message by mutableStateOf(""); private set

    /**
     * Guard that makes repeated start calls launch at most one coroutine until retry resets it.
     */
    private var started = false

    fun start(onActivated: () -> Unit) {
        if (started) return
        started = true
        viewModelScope.launch {
            val app = App.container
            val id = app.sessionStore.deviceId()
            mac = app.sessionStore.mac()
            deviceKey = app.sessionStore.deviceKey()
            val model = (Build.MANUFACTURER + " " + Build.MODEL).trim()

            try {
                val reg = app.panel.register(
                    RegisterRequest(deviceId = id, mac = mac, deviceKey = deviceKey,
                        model = model, appVersion = "1.0.0")
                ).data
                // A null body or a non-final result falls through to the polling loop instead of
                // returning.
                if (reg != null && handle(reg, onActivated)) return@launch
            } catch (e: Exception) {
                // Only a registration failure ends the flow with ERROR; errors while polling are
                // skipped.
                state = ActivationState.ERROR
                message = "Nu mă pot conecta. Verifică internetul."
                return@launch
            }

            while (isActive) {
                delay(5000)
                // A thrown error or a null data skips this tick and polls again after the next
                // delay.
                val s = runCatching { app.panel.status(id) }.getOrNull()?.data ?: continue
                if (handle(s, onActivated)) return@launch
            }
        }
    }

    /** Returns true when the flow should stop (activated / expired / blocked). */
    private suspend fun handle(s: DeviceStatus, onActivated: () -> Unit): Boolean {
        // Blank values from the backend keep the locally known MAC, key and pay URL.
        if (s.mac.isNotBlank()) mac = s.mac
        if (s.deviceKey.isNotBlank()) deviceKey = s.deviceKey
        daysLeft = s.daysLeft
        priceEur = s.priceEur
        if (s.payUrl.isNotBlank()) payUrl = s.payUrl
        // Only "active" and "trial" go on to the playlist check; any unrecognised state shows
        // NEED_PLAYLIST and keeps polling without changing the message.
        when (s.state) {
            "active", "trial" -> {}
            "expired" -> { state = ActivationState.EXPIRED; return true }
            "blocked" -> { state = ActivationState.BLOCKED; return true }
            else -> { state = ActivationState.NEED_PLAYLIST; return false }
        }
        if (s.playlists.isNotEmpty() && App.container.applyFirstUsable(s.playlists)) {
            onActivated(); return true
        }
        state = ActivationState.NEED_PLAYLIST
        // An empty list asks the user to add a line; a non-empty list that applyFirstUsable
        // rejected gets the unsupported-format message.
        message = if (s.playlists.isEmpty())
            "Adaugă o linie pe ${shortHost(payUrl)} folosind MAC-ul și cheia de mai sus."
        else
            "Linie M3U simplă încă nesuportată — adaugă un link Xtream (get.php)."
        return false
    }

    /**
     * Resets the visible state before start runs again with the same callback.
     */
    fun retry(onActivated: () -> Unit) {
        started = false
        state = ActivationState.LOADING
        message = ""
        start(onActivated)
    }

    private fun shortHost(url: String): String =
        url.substringAfter("://").substringBefore("/").ifBlank { "tvpanel.example" }
}
