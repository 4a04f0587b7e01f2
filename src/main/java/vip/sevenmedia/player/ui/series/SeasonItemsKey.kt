/*
 * Turns a per-season key lambda into a lookup by list index.
 */
package vip.sevenmedia.player.ui.series

private class SeasonItemsKey(private val key: (season: String) -> Any, private val seasons: List<String>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(seasons[index])
    }
}
