/*
 * Draws one programme-guide row for a lazy list: a fixed-width monospace time column beside the
 * title, with the first row shown in the primary colour.
 */
package vip.sevenmedia.player.ui.live

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.sevenmedia.player.data.model.EpgListing

class EpgItemContent<T>(
	private val items: List<T>,
	private val colorScheme: ColorScheme
) {
	@Composable

	operator fun invoke(scope: LazyItemScope, i: Int) {
		// Items are typed T but must be EpgListing; any other element makes this cast throw
		// ClassCastException.
		val e = items[i] as EpgListing
		Row(verticalAlignment = Alignment.Top) {
			// The fixed 150dp width lines up the titles across rows.
			Text(
				epgTime(e),
				color = if (i == 0) colorScheme.primary else colorScheme.onSurfaceVariant,
				fontSize = 12.sp,
				fontFamily = FontFamily.Monospace,
				modifier = Modifier.width(150.dp)
			)
			// The title wraps to two lines at most and ends in an ellipsis when longer.
			Text(
				e.titleText, color = if (i == 0) colorScheme.primary else colorScheme.onBackground,
				fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis
			)
		}
	}
}
