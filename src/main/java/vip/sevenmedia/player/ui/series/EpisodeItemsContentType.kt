/*
 * Turns a per-episode content-type lambda into a lookup by list index, reading episodes[index].
 */
package vip.sevenmedia.player.ui.series

private class EpisodeItemsContentType(
    private val contentType: (episode: String) -> Any,
    private val episodes: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(episodes[index])
    }
}
