/*
 * Runs on XtreamAppTest and starts its Xtream server before each test. The tests cover the Home
 * header, its overlays and Back, the Search results and their counts, a query typed before the
 * lists arrive, and a stream request that survives Home and Back.
 */
package vip.sevenmedia.player

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Call
import stubs.LoopbackServer
import vip.sevenmedia.player.data.Session
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

/** Jobs 5, 10 and 11: Home, Search and the player against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchPlayerTest : XtreamAppTest() {
    @Before fun startXtream() { xtream.start() }

    /**
     * onNode needs exactly one node with a set-text action, which is the search field, and
     * replaces its whole text.
     */
    private fun search(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)

    @Test fun homeShowsTheAccountOpensOverlaysAndTilesAndPowerFinishes() {
        val activity = compose.launchHome(xtream).get()
        // The expected expiry is formatted with the device's default locale. The epoch seconds are
        // multiplied by 1000 because Date takes milliseconds.
        val expiry = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(1893456000L * 1000))
        compose.waitForText("Abonat: demo    Expiră: $expiry")
        compose.onNodeWithText("Setări").performClick()
        val id = runBlocking { App.container.sessionStore.deviceId() }
        compose.waitForText("Device ID: $id")
        compose.onNodeWithText("Înapoi").performClick()
        compose.onNodeWithText("Catch Up").performClick()
        compose.onNodeWithText("În curând").assertExists()
        // Back closes the Catch Up overlay without leaving Home.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("În curând").assertDoesNotExist()
        compose.onNodeWithText("Căutare").performClick()
        compose.waitForText("Caută canale și filme…")
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Live TV")
        // Back from Search returns to Home and must not finish the activity.
        assertFalse(activity.isFinishing)
        // The power icon is the first control of the header.
        compose.onAllNodes(hasClickAction())[0].performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun searchFindsChannelsAndMoviesAndPlaysAMovie() {
        compose.launchHome(xtream)
        compose.onNodeWithText("Căutare").performClick()
        compose.waitForText("Scrie ca să cauți")
        search("zzz")
        compose.onNodeWithText("Niciun rezultat pentru „zzz”").assertExists()
        // "IN" matches regardless of case: Info and Cinema give two channels, and Vecinii gives
        // one movie.
        search("IN")
        compose.onNodeWithText("Canale (2)").assertExists()
        compose.onNodeWithText("Info Nonstop").assertExists()
        compose.onNodeWithText("Cinema Clasic").assertExists()
        compose.onNodeWithText("Filme (1)").assertExists()
        compose.onNodeWithText("Vecinii").performClick()
        // xtream.url ends in '/', so the played URL follows Session.movieUrl: base, movie,
        // username, secret, then id.ext.
        assertEquals("${xtream.url}movie/demo/demo123/5003.mp4", playedUrl())
    }

    @Test fun aQueryTypedWhileTheListsLoadIsRunWhenTheyArrive() {
        val moviesHeld = CountDownLatch(1)
        // The server builds the normal response and then blocks until the latch opens, but only
        // for get_vod_streams, so the movie list arrives late.
        val slow = object : LoopbackServer(0) {
            override fun handle(call: Call) =
                xtream.handle(call).also { if (call.query["action"] == "get_vod_streams") moviesHeld.await() }
        }.start()
        compose.launchHome(Session(slow.url, xtream.username, xtream.password))
        compose.onNodeWithText("Căutare").performClick()
        compose.waitForText("Caută canale și filme…")
        search("IN")
        // The latch opens only after the query is typed, which proves a pending query is applied
        // once the lists arrive.
        moviesHeld.countDown()
        compose.waitForText("Canale (2)")
        compose.onNodeWithText("Filme (1)").assertExists()
        slow.stop()
    }

    /**
     * Clicking a channel in the results requests its HLS stream. After Home and back, the player
     * is still shown, so the results list is absent until Back returns to it.
     */
    @Test fun playerRequestsThePendingStreamAndBackReturns() {
        val app = compose.launchHome(xtream)
        val activity = app.get()
        compose.onNodeWithText("Căutare").performClick()
        compose.waitForText("Scrie ca să cauți")
        search("clasic")
        compose.onNodeWithText("Cinema Clasic").performClick()
        waitForRequest("/live/demo/demo123/301.m3u8")
        homeAndBack(app)
        compose.onNodeWithText("Canale (1)").assertDoesNotExist()
        compose.onNodeWithText("Cinema Clasic").assertExists()
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Canale (1)")
    }
}
