package vip.sevenmedia.player.ui.live

/** Category row with its item count. */
data class CatRow(val id: String, val name: String, val count: Int)
