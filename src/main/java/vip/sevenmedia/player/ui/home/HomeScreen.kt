/*
 * Builds the TV home screen as one composable: a header with a live clock and an exit button, a
 * focusable grid of large tiles on the left, a menu column on the right, and a subscriber footer.
 * A once-per-second effect updates `now`, and the time and date strings are rebuilt from it. A
 * one-shot effect fills `username` and `expiry` from the repository's account call. The `info` key
 * is shared state: tiles set it to open `InfoOverlay`, and the overlay clears it to close. Focus
 * starts on "Live TV", and entering the right column always lands on "Contul meu".
 */
package vip.sevenmedia.player.ui.home

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import vip.sevenmedia.player.App
import vip.sevenmedia.player.ui.components.clickableFocusable
import vip.sevenmedia.player.ui.components.rememberFocusInteraction
import vip.sevenmedia.player.ui.components.tvFocusable

/** Ecranul Home: grid mare Live/Filme/Seriale + coloana dreapta (Contul meu etc.), ceas+dată, status jos. */
@Composable
fun HomeScreen(
    onLiveTv: () -> Unit = {},
    onMovies: () -> Unit = {},
    onSeries: () -> Unit = {},
    onFavorites: () -> Unit = {},
    onSearch: () -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    // Both stay empty if the container has no repository or the account call fails, because
    // nothing is assigned on those paths.
    var username by remember { mutableStateOf("") }
    var expiry by remember { mutableStateOf("") }

    // Null means no overlay is shown; any other value is the key that `InfoOverlay` switches on.
    var info by remember { mutableStateOf<String?>(null) }

    // tinta focusului la intrarea in coloana din dreapta
    val accountFocus = remember { FocusRequester() }

    var now by remember { mutableStateOf(Date()) }
    // The loop runs until the screen leaves composition, when the coroutine is cancelled. Each
    // assignment creates a new Date, which changes `now` and invalidates the `remember(now)`
    // blocks below.
    LaunchedEffect(Unit) { while (true) { now = Date(); delay(1000) } }
    LaunchedEffect(Unit) {
        val repo = App.container.repository ?: return@LaunchedEffect
        // Only the success branch writes state, so a failed call leaves the footer showing "—" and
        // an empty expiry.
        repo.account().onSuccess { a ->
            username = a.userInfo?.username.orEmpty()
            // `expEpoch` is treated as seconds and multiplied by 1000 for Date's milliseconds. For
            // example, 86400 becomes 86400000 ms, which prints as 02.01.1970 in a UTC default
            // zone. A null `userInfo` or `expEpoch` yields the "fără expirare" fallback instead.
            expiry = a.userInfo?.expEpoch?.let {
                SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(it * 1000))
            } ?: "fără expirare"
        }
    }
    // "hh" plus "a" gives a 12-hour clock with an AM/PM marker; the US locale keeps that marker in
    // English. The date, by contrast, uses Romanian day and month names.
    val time = remember(now) { SimpleDateFormat("hh:mm a", Locale.US).format(now) }
    val date = remember(now) { SimpleDateFormat("EEEE, dd MMM yyyy", Locale("ro")).format(now) }

    // A Box is used so that the overlay, composed last, draws above the whole column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 18.dp)) {
            // HEADER: logo 7 MEDIA (chenar) la stanga | ceas + data | iesire
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // `baseBorder` gives the logo the same rounded outline as the tiles, but it gets
                // no focus modifiers, so it is not selectable.
                Box(Modifier.baseBorder(cs).padding(horizontal = 14.dp, vertical = 8.dp)) {
                    Text("7 MEDIA", color = cs.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(time, color = cs.onBackground, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text(date, color = cs.onSurfaceVariant, fontSize = 12.sp)
                }
                Spacer(Modifier.weight(1f))
                // Finishes only when the context is an Activity; otherwise the safe cast yields
                // null and the click does nothing.
                TopIcon(Icons.Filled.PowerSettingsNew) { (ctx as? Activity)?.finish() }
            }
            Spacer(Modifier.height(20.dp))

            // GRID CENTRAL: stanga 2x3 taste mari (3 col), dreapta 4 panouri (1.1 col)
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // `focusGroup` groups the six tiles, so directional focus search treats them as
                // one unit.
                Column(Modifier.weight(3f).focusGroup(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Focus pe primul buton ("Live TV") la deschiderea Home, ca sa poti
                    // naviga imediat cu săgeți/OK.
                    val liveTvFocus = remember { FocusRequester() }
                    // `requestFocus` throws if the requester is not attached yet; `runCatching`
                    // keeps that from crashing the screen and simply leaves focus unset.
                    LaunchedEffect(Unit) { runCatching { liveTvFocus.requestFocus() } }
                    // Each row takes weight 1f of the column, so the two tile rows split the
                    // available height equally.
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        BigTile("Live TV", Icons.Filled.LiveTv, Modifier.weight(1f).focusRequester(liveTvFocus), onLiveTv)
                        BigTile("Filme", Icons.Filled.Movie, Modifier.weight(1f), onMovies)
                        BigTile("Seriale", Icons.Filled.Tv, Modifier.weight(1f), onSeries)
                    }
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // "Catch Up" and "Playlists" match no named branch in `InfoOverlay`, so
                        // they show their key as a title with a placeholder line.
                        BigTile("Catch Up", Icons.Filled.History, Modifier.weight(1f)) { info = "Catch Up" }
                        BigTile("Playlists", Icons.AutoMirrored.Filled.PlaylistPlay, Modifier.weight(1f)) { info = "Playlists" }
                        BigTile("Favorite", Icons.Filled.FavoriteBorder, Modifier.weight(1f), onFavorites)
                    }
                }
                // The `enter` override sends focus to `accountFocus` whenever focus moves into
                // this column, whichever direction it comes from and whichever tile it was
                // nearest.
                Column(Modifier.weight(1.1f).fillMaxHeight()
                    .focusProperties { enter = { accountFocus } }.focusGroup(),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // These lowercase keys must match the `when` branches in `InfoOverlay`
                    // exactly; any other string falls through to the placeholder branch.
                    MenuTile("Contul meu", Icons.Filled.AccountCircle, Modifier.weight(1f).focusRequester(accountFocus)) { info = "account" }
                    MenuTile("Setări", Icons.Filled.Settings, Modifier.weight(1f)) { info = "settings" }
                    MenuTile("Căutare", Icons.Filled.Search, Modifier.weight(1f), onSearch)
                    MenuTile("Contact", Icons.AutoMirrored.Filled.Chat, Modifier.weight(1f)) { info = "contact" }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // `expiry` is still empty until the account call succeeds, so only the username
                // has a dash fallback.
                Text("Abonat: ${username.ifBlank { "—" }}    Expiră: $expiry", color = cs.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text("7 Media Player v1.0", color = cs.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 11.sp)
            }
        }
        // Closing resets `info` to null, which removes the overlay from composition; reopening
        // composes it fresh and reruns its effects.
        info?.let { key -> InfoOverlay(key, username, expiry) { info = null } }
    }
}

/**
 * The clip and the border use the same 14.dp shape, so the outline follows the clipped corners.
 */
private fun Modifier.baseBorder(cs: ColorScheme) = clip(RoundedCornerShape(14.dp))
    .border(1.dp, cs.outline.copy(alpha = 0.6f), RoundedCornerShape(14.dp))

@Composable
private fun TopIcon(vector: ImageVector, onClick: () -> Unit) {
    // `focused` drives both the `tvFocusable` styling and the icon tint, so the two change
    // together.
    val (interaction, focused) = rememberFocusInteraction()
    val colors = MaterialTheme.colorScheme
    val primary = colors.primary
    val surface = colors.surfaceVariant
    val inactive = colors.onSurfaceVariant
    Box(
        Modifier
            .tvFocusable(focused, primary, surface, shapeRadius = 24.dp)
            .clickableFocusable(interaction, onClick)
            .padding(10.dp),
    ) {
        // There is no content description, so the exit button carries no spoken label.
        Icon(vector, contentDescription = null, tint = if (focused) primary else inactive)
    }
}

/**
 * Fills the height of its row and centres an icon above a label; both switch to the primary color
 * while focused.
 */
@Composable
private fun BigTile(label: String, vector: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Each tile keeps its own interaction state, so only the tile that holds focus is highlighted.
    val (interaction, focused) = rememberFocusInteraction()
    val colors = MaterialTheme.colorScheme
    val primary = colors.primary
    val surface = colors.surfaceVariant
    val onBackground = colors.onBackground
    Box(
        modifier.fillMaxHeight().baseBorder(colors)
            .tvFocusable(focused, primary, surface, shapeRadius = 14.dp)
            .clickableFocusable(interaction, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Unlike `TopIcon`, the label doubles as the content description.
            Icon(vector, contentDescription = label, tint = if (focused) primary else onBackground, modifier = Modifier.size(56.dp))
            Text(label, color = if (focused) primary else onBackground, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Lays out a horizontal menu entry that stretches to the column width; its height comes from the
 * weight the caller passes in.
 */
@Composable
private fun MenuTile(label: String, vector: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val (interaction, focused) = rememberFocusInteraction()
    val colors = MaterialTheme.colorScheme
    val primary = colors.primary
    val surface = colors.surfaceVariant
    // At rest the icon uses `onSurfaceVariant` while the text uses `onBackground`; both switch to
    // primary on focus.
    val onSurface = colors.onSurfaceVariant
    val onBackground = colors.onBackground
    Row(
        modifier.fillMaxWidth().baseBorder(colors)
            .tvFocusable(focused, primary, surface, shapeRadius = 14.dp)
            .clickableFocusable(interaction, onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn at a fixed 26.dp regardless of the tile's height.
        Icon(vector, contentDescription = label, tint = if (focused) primary else onSurface, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(14.dp))
        Text(label, color = if (focused) primary else onBackground, fontSize = 16.sp)
    }
}

/** Overlay cu informații (cont/setări/contact) — butonul INAPOI / OK îl inchid. */
@Composable
private fun InfoOverlay(key: String, username: String, expiry: String, onDismiss: () -> Unit) {
    // While the overlay is composed, this handler takes the back press, so back closes the overlay
    // instead of leaving the screen.
    BackHandler { onDismiss() }
    val cs = MaterialTheme.colorScheme
    // deviceId-ul afisat in setari si contact
    var deviceId by remember { mutableStateOf("") }
    // Any exception from the session store leaves the ID empty instead of failing the overlay.
    LaunchedEffect(Unit) { deviceId = runCatching { App.container.sessionStore.deviceId() }.getOrDefault("") }
    // The background is 92% opaque, so the home screen stays faintly visible behind the overlay.
    Box(Modifier.fillMaxSize().background(cs.background.copy(alpha = 0.92f)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each branch renders a different set of lines; unknown keys get the generic "În
            // curând" view.
            when (key) {
                "account" -> {
                    Text("Contul meu", color = cs.primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("Abonat: ${username.ifBlank { "—" }}", color = cs.onBackground, fontSize = 16.sp)
                    Text("Expiră: $expiry", color = cs.onBackground, fontSize = 16.sp)
                }
                "settings" -> {
                    Text("Setări", color = cs.primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("Abonat: ${username.ifBlank { "—" }}", color = cs.onBackground, fontSize = 15.sp)
                    Text("Expiră: $expiry", color = cs.onBackground, fontSize = 15.sp)
                    Text("Device ID: $deviceId", color = cs.onSurfaceVariant, fontSize = 13.sp)
                    Text("Versiune: 7 Media Player 1.0", color = cs.onSurfaceVariant, fontSize = 13.sp)
                }
                "contact" -> {
                    Text("Contact", color = cs.primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("Pentru suport sau abonament, contactează furnizorul:", color = cs.onBackground, fontSize = 15.sp)
                    Text("support.example", color = cs.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("Device ID: $deviceId", color = cs.onSurfaceVariant, fontSize = 13.sp)
                }
                else -> {
                    Text(key, color = cs.primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("În curând", color = cs.onSurfaceVariant, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // This interaction state belongs only to the "Înapoi" button.
            val (interaction, focused) = rememberFocusInteraction()
            val primary = cs.primary
            val surface = cs.surfaceVariant
            val onBackground = cs.onBackground
            val backFocus = remember { FocusRequester() }
            // Moves focus onto "Înapoi" each time the overlay opens, so OK closes it at once; a
            // failed request is ignored.
            LaunchedEffect(Unit) { runCatching { backFocus.requestFocus() } }
            // `tvFocusable` is called without `shapeRadius` here, so it uses its own default
            // radius, while `baseBorder` still clips at 14.dp.
            Box(
                Modifier.focusRequester(backFocus).baseBorder(cs)
                    .tvFocusable(focused, primary, surface)
                    .clickableFocusable(interaction, onDismiss)
                    .padding(horizontal = 28.dp, vertical = 10.dp),
            ) { Text("Înapoi", color = if (focused) primary else onBackground) }
        }
    }
}
