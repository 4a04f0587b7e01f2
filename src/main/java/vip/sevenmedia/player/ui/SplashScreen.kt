/*
 * Shows a title and spinner while deciding, once on entry, whether the user may proceed. It grants
 * access when the panel reports an active or trial state with a usable playlist, and restores a
 * saved session only when the panel gives no status.
 */
package vip.sevenmedia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.sevenmedia.player.App

@Composable
fun SplashScreen(onAuthed: () -> Unit, onUnauthed: () -> Unit) {
    // Keyed on Unit, so the check runs once per entry into composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        val c = App.container
        val savedSession = c.sessionStore.read()
        val deviceId = c.sessionStore.deviceId()
        val status = runCatching { c.panel.status(deviceId).data }.getOrNull()
        // applyFirstUsable runs only after the state and non-empty checks pass, and == true turns
        // a null status into false.
        val granted = status?.let {
            (it.state == "active" || it.state == "trial") &&
                it.playlists.isNotEmpty() && c.applyFirstUsable(it.playlists)
        } == true
        // A status that arrives but is not granted leads to onUnauthed even when a session is
        // saved.
        when {
            granted -> onAuthed()
            // No status from the panel (request failed or empty data): fall back to the saved session
            status == null && savedSession != null -> {
                c.setSession(savedSession)
                onAuthed()
            }
            else -> onUnauthed()
        }
    }
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("7 Media Player", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineMedium)
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 8.dp))
        }
    }
}
