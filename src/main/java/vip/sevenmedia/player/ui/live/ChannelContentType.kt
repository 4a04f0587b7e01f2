/*
 * Maps a list index to a lazy-list content type, always null; indexing still throws when out of
 * range.
 */
package vip.sevenmedia.player.ui.live

private class ChannelContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
