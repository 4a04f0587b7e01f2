package vip.sevenmedia.player.ui.live

class EpgContentType<T>(private val items: List<T>) : (Int) -> T?{
	// Content type lookup: touches the item at the index, but every row shares the null content type
	override fun invoke(index: Int): T? {
		// An out-of-range index still throws here, even though the value is discarded.
		items.get(index)
		return null
	}
}
