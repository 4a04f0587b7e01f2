/*
 * Describes one stream to play, with its title and live flag.
 */
package vip.sevenmedia.player

data class PlaybackRequest(
    val url: String,
    val title: String,
    val isLive: Boolean,
    val streamId: Int = 0
)
