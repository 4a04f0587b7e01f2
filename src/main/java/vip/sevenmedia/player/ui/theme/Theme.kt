/*
 * Builds a dark Material 3 color scheme from a fixed palette. SevenMediaTheme wraps content in
 * MaterialTheme with that scheme and default typography, so composables inside it read these
 * colors through MaterialTheme.colorScheme.
 */
package vip.sevenmedia.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// "Signal" palette: near-black base, signal-green accent.
val SignalBg = Color(0xFF0B0F12)
val SignalSurface = Color(0xFF141A1F)
val SignalSurfaceVariant = Color(0xFF1C242B)
val SignalAccent = Color(0xFF34D399)
val SignalAccentDim = Color(0xFF1F8F6B)
val SignalText = Color(0xFFE6EDF3)
val SignalTextDim = Color(0xFF8B99A6)

/**
 * Secondary reuses the accent, so primary and secondary elements look the same. Roles not set here
 * keep the darkColorScheme defaults.
 */
private val SignalColorScheme = darkColorScheme(
    primary = SignalAccent,
    onPrimary = Color(0xFF06140F),
    secondary = SignalAccent,
    background = SignalBg,
    onBackground = SignalText,
    surface = SignalSurface,
    onSurface = SignalText,
    surfaceVariant = SignalSurfaceVariant,
    onSurfaceVariant = SignalTextDim,
    outline = Color(0xFF2A343C),
)

@Composable
fun SevenMediaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SignalColorScheme,
        typography = Typography(),
        content = content,
    )
}
