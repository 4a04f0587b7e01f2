/*
 * Draws one category row from a list index, marking it selected and selecting it through the view
 * model.
 */
package vip.sevenmedia.player.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.CategoryItem(index: Int, items: List<CatRow>, vm: LiveViewModel) {
    val item = items[index]
    // Selection is recomputed on each composition by comparing the row's id with the view model's
    // current category id.
    CategoryRow(
        name = item.name,
        count = item.count,
        selected = item.id == vm.selectedCategoryId,
        onClick = { vm.selectCategory(item.id) },
    )
}
