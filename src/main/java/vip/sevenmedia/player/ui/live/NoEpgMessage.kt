/*
 * Shows a small fixed notice in a lazy list, coloured with the scheme's onSurfaceVariant.
 */
package vip.sevenmedia.player.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.NoEpgMessage(cs: ColorScheme) {
    // The text is fixed and not localised, at 12 sp.
    Text(
        "Fără program EPG",
        color = cs.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
