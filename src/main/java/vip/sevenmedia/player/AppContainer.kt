package vip.sevenmedia.player

import android.content.Context
import kotlinx.coroutines.CancellationException
import vip.sevenmedia.player.data.Session
import vip.sevenmedia.player.data.SessionStore
import vip.sevenmedia.player.data.XtreamRepository
import vip.sevenmedia.player.data.remote.AppPlaylist
import vip.sevenmedia.player.data.remote.FlatChannel
import vip.sevenmedia.player.data.remote.FlatM3U
import vip.sevenmedia.player.data.remote.PanelApi
import vip.sevenmedia.player.data.remote.RetrofitFactory
import vip.sevenmedia.player.data.remote.XtreamLink

class AppContainer(context: Context) {
    val sessionStore = SessionStore(context.applicationContext)
    val panel: PanelApi = RetrofitFactory.createPanel(
        baseUrl = System.getProperty("panel.url") ?: "https://panel.example/",
        devToken = "PANEL_TOKEN_PLACEHOLDER",
        debug = false
    )

    @Volatile var repository: XtreamRepository? = null
        private set

    @Volatile var pendingPlayback: PlaybackRequest? = null

    @Volatile var playlists: List<AppPlaylist> = emptyList()

    @Volatile var flatMode = false
        private set

    @Volatile var flatChannels: List<FlatChannel> = emptyList()
        private set

    /**
     * Switching to an Xtream session always leaves flat mode and drops any previously loaded flat
     * channels.
     */
    fun setSession(session: Session): XtreamRepository {
        val repo = XtreamRepository(session)
        repository = repo
        flatMode = false
        flatChannels = emptyList()
        return repo
    }

    /**
     * Aplica una playlist por su URL:
     *  - Enlace reconocido por XtreamLink -> sesión Xtream.
     *  - Cualquier otro -> intenta interpretarlo como M3U plano.
     * Devuelve true si pudo dejar la app con algo navegable.
     */
    suspend fun applyPlaylist(p: AppPlaylist): Boolean {
        // An Xtream link is tried first and wins over M3U parsing; the session is applied in
        // memory before being persisted.
        val link = XtreamLink.toSession(p.url)
        if (link != null) {
            setSession(link)
            sessionStore.save(link)
            return true
        }
        // Any fetch or parse failure counts as an empty list, so applyFirstUsable moves on to the
        // next playlist. A cancelled caller stops here instead.
        val flat = try {
            FlatM3U.fetch(p.url)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
        if (flat.isNotEmpty()) {
            // Clearing the repository keeps Xtream and flat modes exclusive.
            repository = null
            flatChannels = flat
            flatMode = true
            return true
        }
        return false
    }

    /** Intenta playlists en orden hasta dejar una aplicada (fallback automático). */
    suspend fun applyFirstUsable(list: List<AppPlaylist>): Boolean {
        // The whole list is kept even when no entry applies.
        playlists = list
        for (p in list) {
            if (applyPlaylist(p)) return true
        }
        return false
    }

    /**
     * Resets in-memory state only; the saved session in sessionStore is left untouched.
     */
    fun clear() {
        repository = null
        pendingPlayback = null
        playlists = emptyList()
        flatMode = false
        flatChannels = emptyList()
    }
}
