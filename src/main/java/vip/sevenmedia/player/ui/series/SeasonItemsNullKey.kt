/*
 * Returns a null key for any item, whatever value it receives.
 */
package vip.sevenmedia.player.ui.series

private object SeasonItemsNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
