/*
 * Returns a null key for every episode string, ignoring its value.
 */
package vip.sevenmedia.player.ui.series

private object EpisodeItemsNullKey : (String) -> Any? {
    override fun invoke(item: String): Any? {
        return null
    }
}
