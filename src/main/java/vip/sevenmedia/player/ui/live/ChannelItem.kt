/*
 * Draws one channel row from a list index. Focusing a row selects that channel in the view model.
 * Clicking it records the channel as recent before handing it to the play callback. Only the row
 * at the stored restore index gets the shared focus requester, so the scroll helper can focus it.
 */
package vip.sevenmedia.player.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import vip.sevenmedia.player.data.model.LiveStream

@Composable
private fun LazyItemScope.ChannelItem(
    index: Int,
    items: List<LiveStream>,
    vm: LiveViewModel,
    onPlay: (LiveStream) -> Unit,
    selectedFocus: FocusRequester,
    restoreIndex: MutableState<Int>
) {
    val stream = items[index]
    // Displayed numbers are one-based, so index 0 shows as 1.
    ChannelRow(
        num = index + 1,
        ch = stream,
        selected = stream.streamId == vm.selectedChannel?.streamId,
        onFocusSelect = { vm.selectChannel(stream) },
        onClick = {
            vm.markRecent(stream.streamId)
            onPlay(stream)
        },
        modifier = if (index == restoreIndex.value) Modifier.focusRequester(selectedFocus) else Modifier,
    )
}
