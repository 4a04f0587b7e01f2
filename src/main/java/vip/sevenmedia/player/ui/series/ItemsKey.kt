package vip.sevenmedia.player.ui.series

/**
 * Maps a list index to the caller's key for that episode; the index must exist in episodes.
 */
private class ItemsKey(private val key: (episode: String) -> Any, private val episodes: List<String>) :
    (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(episodes[it])
    }
}
