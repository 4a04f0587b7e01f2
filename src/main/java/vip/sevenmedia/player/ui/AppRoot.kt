/*
 * Builds the app's Compose navigation graph and runs a background loop that rechecks the device's
 * status. Splash goes to home or activation and removes itself from the back stack. Home opens the
 * live, favorites, movies, series and search screens. Each play callback builds a PlaybackRequest,
 * stores it in App.container.pendingPlayback and then navigates to "player", so the player reads
 * shared state rather than route arguments. The status loop uses the same NavController and can
 * reset everything to activation at any moment.
 */
package vip.sevenmedia.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import vip.sevenmedia.player.App
import vip.sevenmedia.player.PlaybackRequest
import vip.sevenmedia.player.ui.activation.ActivationScreen
import vip.sevenmedia.player.ui.home.HomeScreen
import vip.sevenmedia.player.ui.live.LiveScreen
import vip.sevenmedia.player.ui.player.PlayerScreen
import vip.sevenmedia.player.ui.search.SearchScreen
import vip.sevenmedia.player.ui.series.SeriesScreen
import vip.sevenmedia.player.ui.vod.MoviesScreen

/** Grafo de navegação do app; começa pela tela de splash. */
@Composable
fun AppRoot() {
    // Remembered across recompositions and shared by the status loop and the NavHost.
    val nav = rememberNavController()

    // Revalida o status do dispositivo periodicamente: se bloqueado/expirado, volta para ativação.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once when AppRoot enters composition and is cancelled
        // inside delay when it leaves.
        while (true) {
            // 180_000 ms is three minutes, and the first check happens only after the first wait,
            // not at startup.
            delay(180_000)
            // The status is only checked once a repository exists or flatMode is set.
            if (App.container.repository != null || App.container.flatMode) {
                val id = App.container.sessionStore.deviceId()
                // runCatching turns any network or parsing failure into null, so an unreachable
                // panel never logs the device out; the loop just waits for the next round.
                val st = runCatching { App.container.panel.status(id).data }.getOrNull()
                // Any state other than these two strings keeps the session.
                if (st != null && (st.state == "blocked" || st.state == "expired")) {
                    App.container.sessionStore.clear()
                    App.container.clear()
                    // popUpTo(0) empties the whole back stack, so Back cannot return to content
                    // after a block.
                    nav.navigate("activation") { popUpTo(0) }
                }
            }
        }
    }

    NavHost(navController = nav, startDestination = "splash") {
        composable("splash") {
            // The inclusive popUpTo drops splash, so Back from home or activation does not reopen
            // it.
            SplashScreen(
                onAuthed = { nav.navigate("home") { popUpTo("splash") { inclusive = true } } },
                onUnauthed = { nav.navigate("activation") { popUpTo("splash") { inclusive = true } } },
            )
        }

        composable("activation") {
            // Activation is removed from the stack on success, so Back from home never returns to
            // it.
            ActivationScreen(onActivated = {
                nav.navigate("home") { popUpTo("activation") { inclusive = true } }
            })
        }

        composable("home") {
            HomeScreen(
                onLiveTv = { nav.navigate("live") },
                onMovies = { nav.navigate("movies") },
                onSeries = { nav.navigate("series") },
                onFavorites = { nav.navigate("favorites") },
                onSearch = { nav.navigate("search") },
            )
        }

        composable("live") {
            // Back pops this screen explicitly, which does the same as LiveScreen's own onBack.
            BackHandler { nav.popBackStack() }
            LiveScreen(
                onPlay = { ch ->
                    val url = ch.directUrl ?: App.container.repository?.session?.liveUrl(ch.streamId, "m3u8")
                    if (url != null) {
                        // The channel's directUrl wins; otherwise an m3u8 live URL comes from the
                        // session. If both are null, the tap does nothing.
                        App.container.pendingPlayback = PlaybackRequest(url, ch.name, isLive = true, streamId = ch.streamId)
                        nav.navigate("player")
                    }
                },
                onBack = { nav.popBackStack() },
            )
        }

        composable("favorites") {
            BackHandler { nav.popBackStack() }
            // Favorites reuses LiveScreen, opened on the "fav" category.
            LiveScreen(
                onPlay = { ch ->
                    val url = ch.directUrl ?: App.container.repository?.session?.liveUrl(ch.streamId, "m3u8")
                    if (url != null) {
                        App.container.pendingPlayback = PlaybackRequest(url, ch.name, isLive = true, streamId = ch.streamId)
                        nav.navigate("player")
                    }
                },
                onBack = { nav.popBackStack() },
                initialCategory = "fav",
            )
        }

        composable("search") {
            SearchScreen(
                onPlayLive = { ch ->
                    val url = ch.directUrl ?: App.container.repository?.session?.liveUrl(ch.streamId, "m3u8")
                    if (url != null) {
                        App.container.pendingPlayback = PlaybackRequest(url, ch.name, isLive = true, streamId = ch.streamId)
                        nav.navigate("player")
                    }
                },
                onPlayMovie = { m ->
                    val session = App.container.repository?.session
                    if (session != null) {
                        // Movies have no direct URL, so without a session nothing is played.
                        App.container.pendingPlayback = PlaybackRequest(
                            session.movieUrl(m.streamId, m.containerExtension), m.name, isLive = false, streamId = m.streamId,
                        )
                        nav.navigate("player")
                    }
                },
                onBack = { nav.popBackStack() },
            )
        }

        composable("movies") {
            BackHandler { nav.popBackStack() }
            // return@MoviesScreen leaves only the lambda when no session exists.
            MoviesScreen(
                onPlay = { m ->
                    val session = App.container.repository?.session ?: return@MoviesScreen
                    App.container.pendingPlayback = PlaybackRequest(
                        session.movieUrl(m.streamId, m.containerExtension), m.name, isLive = false, streamId = m.streamId,
                    )
                    nav.navigate("player")
                },
                onBack = { nav.popBackStack() },
            )
        }

        composable("series") {
            BackHandler { nav.popBackStack() }
            // Episodes pass their id as streamId.
            SeriesScreen(
                onPlayEpisode = { ep ->
                    val session = App.container.repository?.session ?: return@SeriesScreen
                    App.container.pendingPlayback = PlaybackRequest(
                        session.episodeUrl(ep.id, ep.containerExtension), ep.title, isLive = false, streamId = ep.id,
                    )
                    nav.navigate("player")
                },
                onBack = { nav.popBackStack() },
            )
        }

        composable("player") {
            // PlayerScreen receives only onBack and takes what to play from pendingPlayback, which
            // must be set before navigating here.
            PlayerScreen(onBack = { nav.popBackStack() })
        }
    }
}
