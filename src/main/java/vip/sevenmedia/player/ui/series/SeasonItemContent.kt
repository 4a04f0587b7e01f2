/*
 * Draws one season chip for a lazy list, picking the season by index from the stored list. The
 * class holds the seasons, the current season, the color scheme and a shared selection state. A
 * click writes that chip's season into the shared state.
 */
package vip.sevenmedia.player.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.sevenmedia.player.ui.components.clickableFocusable
import vip.sevenmedia.player.ui.components.rememberFocusInteraction

private class SeasonItemContent(
    private val seasons: List<String>,
    private val curSeason: String,
    private val colorScheme: ColorScheme,
    private val selectedSeasonState: MutableState<String>
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        // Reads the list directly, so the index must be within seasons or this throws.
        val season = seasons[index]

        val (interactionSource, focused) = rememberFocusInteraction()
        // Focus and being the current season both switch to primary colors, so the current season
        // stays highlighted without focus.
        val isCurrentSeason = season == curSeason
        // Selecting a season chip makes it the shown season
        val selectSeason = remember(season) { { selectedSeasonState.value = season } }
        // Clip precedes background so the fill gets rounded corners; padding follows clickable, so
        // the padded area also takes clicks.
        val modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused || isCurrentSeason) colorScheme.primary else colorScheme.surfaceVariant)
            .clickableFocusable(interactionSource, selectSeason)
            .padding(horizontal = 16.dp, vertical = 8.dp)

        Box(modifier, contentAlignment = Alignment.TopStart) {
            Text(
                text = "Sezon $season",
                fontSize = 13.sp,
                color = if (focused || isCurrentSeason) colorScheme.onPrimary else colorScheme.onBackground,
            )
        }
    }
}
