/*
 * Renders the device activation screen: a centered card with the device MAC and key, then a body
 * picked from the view model's state. The onActivated callback is handed to model.start on first
 * composition and to model.retry from the error button; it is never called here, so the screen
 * never navigates by itself. The NEED_PLAYLIST and EXPIRED bodies both show payUrl as a QR code
 * and as text, with a small waiting spinner. BLOCKED and ERROR show a titled status message
 * instead. The model's mac, deviceKey, state, daysLeft, message, priceEur and payUrl are read on
 * each recomposition, so changing them in the model updates the card.
 */
package vip.sevenmedia.player.ui.activation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import vip.sevenmedia.player.ui.components.QrCode

@Composable
fun ActivationScreen(onActivated: () -> Unit, model: ActivationViewModel = viewModel()) {
    // Keyed on Unit, so start runs once while the screen stays in composition and runs again only
    // if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { model.start(onActivated) }

    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Card(modifier = Modifier.width(560.dp)) {
            Column(
                Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("7 Media Player", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)

                // Shown above every state body, which is why the default NEED_PLAYLIST text can
                // point to the MAC and key "above".
                IdentityBlock(model.mac, model.deviceKey)

                when (model.state) {
                    ActivationState.LOADING -> Loading("Se pregătește…")
                    ActivationState.NEED_PLAYLIST -> {
                        // The trial line appears only for a positive count; zero or negative
                        // daysLeft hides it, so an expired trial does not show "0 zile".
                        if (model.daysLeft > 0) Text(
                            "Probă gratuită — ${model.daysLeft} zile rămase",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // A null or blank message falls back to the fixed instruction, so an empty
                        // string from the model never leaves a blank line.
                        Text(
                            model.message?.takeIf { it.isNotBlank() } ?: "Adaugă o linie pe site folosind MAC-ul și cheia de mai sus.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The same payUrl is encoded in the QR code and printed as text on the
                        // next line.
                        QrCode(model.payUrl)
                        Text(model.payUrl, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        WaitingSpinner("Aștept să adaugi linia…")
                    }
                    ActivationState.EXPIRED -> {
                        Text("Perioada a expirat", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Activează-ți dispozitivul pe viață pentru ${model.priceEur}€. Scanează codul sau intră pe site.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        QrCode(model.payUrl)
                        Text(model.payUrl, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        // The spinner is only a visual cue; this composable does no waiting or
                        // polling of its own.
                        WaitingSpinner("Aștept confirmarea plății…")
                    }
                    ActivationState.BLOCKED -> StatusMsg("Dispozitiv blocat", "Acest dispozitiv a fost blocat. Contactează vânzătorul.")
                    ActivationState.ERROR -> {
                        // ERROR is the only state with a button, and retry receives the same
                        // onActivated callback as start.
                        StatusMsg("Eroare", model.message?.takeIf { it.isNotBlank() } ?: "Ceva n-a mers.")
                        Button(onClick = { model.retry(onActivated) }) { Text("Reîncearcă") }
                    }
                }
            }
        }
    }
}

@Composable
private fun IdentityBlock(mac: String, deviceKey: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Label("MAC")
            // A blank MAC shows an ellipsis. The MAC is uppercased, while the key on the other row
            // is shown unchanged.
            Text(mac.ifBlank { "…" }.uppercase(), color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Label("KEY")
            Text(deviceKey.ifBlank { "…" }, color = MaterialTheme.colorScheme.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
private fun Label(text: String) {
    // Label has no layout of its own, so both the text and the spacer are emitted into the
    // caller's Row. With spacedBy(8.dp), the gap from label to value is 8 + 2 + 8 = 18dp.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.width(2.dp))
}

@Composable
private fun Loading(text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun WaitingSpinner(text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A smaller spinner with a 2dp stroke, set apart from the default-size spinner used by
        // Loading.
        CircularProgressIndicator(modifier = Modifier.width(22.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun StatusMsg(title: String, body: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The title always uses the error color, so BLOCKED and ERROR both read as errors.
        Text(title, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}
