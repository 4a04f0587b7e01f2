/*
 * Builds a lazy-list key function by passing each index and its item to the given key lambda.
 */
package vip.sevenmedia.player.ui.live

private class CategoryItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
