/*
 * Turns a per-season content-type lambda into a lookup by list index.
 */
package vip.sevenmedia.player.ui.series

private class SeasonItemsContentType(
    private val contentType: (season: String) -> Any,
    private val seasons: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(seasons[index])
    }
}
