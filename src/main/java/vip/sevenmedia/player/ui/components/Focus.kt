package vip.sevenmedia.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** An interaction source for a D-pad control and whether it has focus now. */
@Composable
fun rememberFocusInteraction(): Pair<MutableInteractionSource, Boolean> {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    return source to focused
}

/** The TV focus look: a tinted background and an accent outline while [focused], [idle] otherwise. */
fun Modifier.tvFocusable(focused: Boolean, accent: Color, idle: Color, shapeRadius: Dp = 12.dp): Modifier {
    val shape = RoundedCornerShape(shapeRadius)
    return clip(shape)
        .background(if (focused) accent.copy(alpha = 0.18f) else idle, shape)
        .border(2.dp, if (focused) accent else Color.Transparent, shape)
}

/** Focusable by D-pad and clickable with OK; focus is reported through [source]. */
fun Modifier.clickableFocusable(source: MutableInteractionSource, onClick: () -> Unit): Modifier =
    clickable(interactionSource = source, indication = null, onClick = onClick)

@JvmName("clickableFocusableOf")
fun clickableFocusable(modifier: Modifier, source: MutableInteractionSource, onClick: () -> Unit): Modifier =
    modifier.clickableFocusable(source, onClick)
