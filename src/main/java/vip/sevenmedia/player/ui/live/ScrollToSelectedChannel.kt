/*
 * Scrolls the channel list to the selected channel and then focuses that row. It first stores the
 * target index, so the matching channel row attaches the focus requester. It then suspends until
 * that item is laid out before asking for focus.
 */
package vip.sevenmedia.player.ui.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private suspend fun CoroutineScope.scrollToSelectedChannel(
    vm: LiveViewModel,
    restoreIndex: MutableState<Int>,
    listState: LazyListState,
    selectedFocus: FocusRequester
) {
    if (vm.channels.isEmpty()) return
    // If nothing matches, indexOfFirst gives -1, which becomes 0, so the first channel is used.
    val target = vm.channels.indexOfFirst { it.streamId == vm.selectedChannel?.streamId }.coerceAtLeast(0)
    restoreIndex.value = target
    runCatching { listState.scrollToItem(target) }
    // This suspends until the target index appears among the visible items, even if the scroll
    // failed.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.any { it.index == target } }
        .first { it }
    delay(80)
    runCatching { selectedFocus.requestFocus() }
}
