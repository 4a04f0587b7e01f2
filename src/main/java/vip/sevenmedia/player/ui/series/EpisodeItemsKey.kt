/*
 * Maps a list index to the key that [key] gives for the episode at that index; an index outside
 * episodes throws.
 */
package vip.sevenmedia.player.ui.series

private class EpisodeItemsKey(private val key: (episode: String) -> Any, private val episodes: List<String>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(episodes[index])
    }
}
