/*
 * Takes the pending playback request once and builds an ExoPlayer for it. The player is released
 * when the composable leaves and paused or resumed with the app's start and stop. It is shown in a
 * PlayerView with the title drawn over it. With no request, the player stays empty and the title
 * is blank.
 */
package vip.sevenmedia.player.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import vip.sevenmedia.player.App

/** Plays AppContainer.pendingPlayback full screen; Back returns to the screen before. */
@Composable
fun PlayerScreen(onBack: () -> Unit) {
    BackHandler { onBack() }
    val ctx = LocalContext.current
    // remember reads pendingPlayback only at first composition, so a later change to it does not
    // affect this screen.
    val request = remember { App.container.pendingPlayback }
    val player = remember {
        ExoPlayer.Builder(ctx).build().apply {
            request?.let {
                val item = MediaItem.Builder().setUri(it.url)
                // A URL such as ".../301.m3u8" gets the HLS MIME type explicitly, so ExoPlayer
                // uses HLS. Any other URL is left to ExoPlayer's own detection.
                if (it.url.endsWith(".m3u8", true)) item.setMimeType(MimeTypes.APPLICATION_M3U8)
                setMediaItem(item.build())
                // playWhenReady is set before prepare, so playback begins as soon as enough is
                // buffered.
                playWhenReady = true
                prepare()
            }
        }
    }
    // Keyed on Unit, the player is released only when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { player.release() } }
    // The stream pauses while the app is stopped (Home) and plays on when it starts again, unless
    // it had been paused before.
    var playOnStart by remember { mutableStateOf(true) }
    LifecycleStartEffect(player) {
        if (playOnStart) player.play()
        // The order matters here. Reading playWhenReady before pause records whether the user had
        // paused; the other way round would always store false, and the stream would never resume
        // on start.
        onStopOrDispose { playOnStart = player.playWhenReady; player.pause() }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once and binds the remembered player; keepScreenOn stops the display
        // from sleeping while the view is shown.
        AndroidView(
            factory = { c -> PlayerView(c).apply { this.player = player; keepScreenOn = true } },
            modifier = Modifier.fillMaxSize(),
        )
        // The title is declared after the video view, so it is drawn on top of it.
        Text(
            request?.title.orEmpty(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.TopStart).padding(24.dp),
        )
    }
}
