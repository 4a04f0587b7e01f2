package vip.sevenmedia.player

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.XtreamStub
import vip.sevenmedia.player.data.Session
import vip.sevenmedia.player.data.remote.AppPlaylist
import vip.sevenmedia.player.data.remote.XtreamLink
import vip.sevenmedia.player.ui.live.CatRow
import vip.sevenmedia.player.ui.live.LiveViewModel

/** Jobs 3 and 12: applying playlists against the Xtream stand-in, and what SessionStore keeps. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    /**
     * These are getters, so each use reads App.container at that moment, not whatever existed when
     * the test instance was built.
     */
    private val c get() = App.container
    private val store get() = App.container.sessionStore

    companion object {
        /**
         * Port 0 lets the system pick a free port, so url is only known after start.
         */
        private val xtream = XtreamStub()
        @JvmStatic @BeforeClass fun start() { xtream.start() }
        @JvmStatic @AfterClass fun stop() = xtream.stop()
    }

    /**
     * Each test starts with no saved session, no favorites and no recents.
     */
    @Before fun clearStore() = runBlocking { store.clear() }

    @Test fun xtreamLinkBecomesTheSavedSession() = runBlocking {
        val link = "${xtream.url}get.php?username=demo&password=demo123&type=m3u_plus"
        // A get.php link with a username and password is read as an Xtream session. The session
        // ends up both in the repository and in the store, and flat mode stays off.
        assertTrue(c.applyPlaylist(AppPlaylist(link)))
        assertEquals(xtream.session(), c.repository?.session)
        assertEquals(xtream.session(), store.read())
        assertFalse(c.flatMode)
        assertEquals("demo", c.repository!!.account().getOrThrow().userInfo?.username)
        // A token link sends its token where a password link sends the password.
        assertTrue(c.applyPlaylist(AppPlaylist("${xtream.url}get.php?username=demo&token=${xtream.token}")))
        // With a token link, the token goes where the password would: the live URL carries it in
        // the password slot.
        assertEquals("tok-demo-42", c.repository?.session?.token)
        assertTrue(c.repository!!.liveCategories().isSuccess)
        assertEquals("${xtream.url}live/demo/tok-demo-42/101.m3u8", c.repository!!.session.liveUrl(101, "m3u8"))
    }

    @Test fun xtreamLinkRulesStayAsWritten() {
        // A link without a scheme is rejected.
        assertNull(XtreamLink.toSession("host.example/get.php?username=a&password=b"))
        assertEquals(Session("http://h:8080/", "a", "b"),
            XtreamLink.toSession("http://h:8080/get.php?username=a&token=t&password=b"))
        assertEquals(Session("http://h/", "last", "p%&"),
            XtreamLink.toSession("http://h/x?username=first&username=last&password=p%25%26"))
        assertNull(XtreamLink.toSession("http://h/x?username=a"))
    }

    @Test fun plainM3uPutsTheAppInFlatModeGroupedByGroupTitle() {
        // A plain .m3u is not an Xtream link, so the app goes into flat mode with no repository.
        assertTrue(runBlocking { c.applyPlaylist(AppPlaylist("${xtream.url}playlist.m3u")) })
        assertTrue(c.flatMode)
        assertNull(c.repository)
        val vm = LiveViewModel()
        val end = System.currentTimeMillis() + 10_000
        // Loading runs off the main thread. The loop idles the main looper and sleeps until
        // loading ends, giving up after 10 s.
        while (vm.loading && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // After All (6) and Favorite (0) come the group-title rows. Their counts 2 + 3 + 1 add up
        // to the 6 channels.
        assertEquals(listOf(CatRow("all", "Toate", 6), CatRow("fav", "Favorite", 0), CatRow("Știri", "Știri", 2),
            CatRow("Sport", "Sport", 3), CatRow("Filme TV", "Filme TV", 1)), vm.catRows)
        assertEquals("Stiri 24", vm.channels.first().name)
        assertEquals("${xtream.url}direct/101.m3u8", vm.channels.first().directUrl)
        assertEquals("${xtream.url}logos/101.png", vm.channels.first().streamIcon)
    }

    @Test fun firstUsablePlaylistWinsAndNoneKeepsTheList() = runBlocking {
        val missing = AppPlaylist("${xtream.url}missing.m3u")
        // freePort closes its socket before returning, so connecting to this address is refused.
        val unreachable = AppPlaylist("http://127.0.0.1:${freePort()}/list.m3u")
        // The missing playlist fails with 404 and is skipped, and the second one is applied.
        assertTrue(c.applyFirstUsable(listOf(missing, AppPlaylist("${xtream.url}playlist.m3u"))))
        assertTrue(c.flatMode)
        c.clear()
        // When no playlist is usable, the result is false. The given list stays in playlists and
        // neither mode is set.
        assertFalse(c.applyFirstUsable(listOf(missing, unreachable)))
        assertEquals(listOf(missing, unreachable), c.playlists)
        assertFalse(c.flatMode)
        assertNull(c.repository)
    }

    @Test fun identityIsCreatedOnceAndKeptAcrossClear() = runBlocking {
        val id = store.deviceId(); val mac = store.mac(); val key = store.deviceKey()
        // The expected identity formats are the prefix 7mp- with 20 hex digits, a MAC beginning
        // 02:7e:da with three more bytes, and a six-digit key.
        assertTrue(id.matches(Regex("7mp-[0-9a-f]{20}")))
        assertTrue(mac.matches(Regex("02:7e:da(:[0-9a-f]{2}){3}")))
        assertTrue(key.matches(Regex("[0-9]{6}")))
        store.save(xtream.session())
        store.toggleFavorite(7)
        store.clear()
        assertNull(store.read())
        assertEquals(emptySet<Int>(), store.favorites())
        // clear drops the session and favorites but keeps the device identity unchanged.
        assertEquals(listOf(id, mac, key), listOf(store.deviceId(), store.mac(), store.deviceKey()))
        store.save(Session(" ", "u", "p"))
        // A session whose URL is blank does not come back from read.
        assertNull(store.read())
    }

    @Test fun favoritesToggleAndRecentsKeepTheLatestTwenty() = runBlocking {
        // toggleFavorite returns the new set, and a second toggle of the same id removes it.
        assertEquals(setOf(5), store.toggleFavorite(5))
        assertEquals(setOf(5, 9), store.toggleFavorite(9))
        assertEquals(setOf(9), store.toggleFavorite(5))
        for (id in 1..22) store.addRecent(id)
        store.addRecent(10)
        val recents = store.recents()
        assertEquals(20, recents.size)
        // Adding 1 to 22 keeps the latest 20, which are 3 to 22 with the newest first. Adding 10
        // again moves it to the front without a copy, giving 10, 22, 21, and so on, so 3 stays and
        // 2 is gone.
        assertEquals(listOf(10, 22, 21), recents.take(3))
        assertEquals(1, recents.count { it == 10 })
        assertFalse(2 in recents)
    }
}
