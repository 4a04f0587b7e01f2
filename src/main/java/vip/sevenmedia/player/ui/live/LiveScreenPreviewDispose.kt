/*
 * Releases the given ExoPlayer when its disposable effect leaves composition.
 */
package vip.sevenmedia.player.ui.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LiveScreenPreviewDispose(private val player: ExoPlayer) : DisposableEffectResult{
	override fun dispose() {
		player.release()
	}
}
