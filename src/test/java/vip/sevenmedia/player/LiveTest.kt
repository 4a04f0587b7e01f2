/*
 * Runs on XtreamAppTest and covers Live TV and Favorites from Home. The tests check category
 * counts and filtering, EPG text shown decoded when a channel gets focus, the preview requests,
 * and a preview that waits while the app is stopped. They also cover playback and the recent
 * count, the error screen with retry, and the favorite toggle.
 */
package vip.sevenmedia.player

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 and 7: Live TV and Favorites from Home against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveTest : XtreamAppTest() {
    @Test fun liveListsCategoriesShowsDecodedEpgAndPlaysTheLiveUrl() {
        xtream.start()
        val app = compose.launchHome(xtream)
        val activity = app.get()
        compose.onNodeWithText("Live TV").performClick()
        compose.waitForText("Toate")
        // The Toate chip counts all six channels; the Știri and Sport chips count two and three.
        // Selecting Sport hides Info Nonstop.
        compose.onNodeWithText("Toate").assert(hasText("6"))
        compose.onNodeWithText("Știri").assert(hasText("2"))
        compose.onNodeWithText("Sport").assert(hasText("3")).performClick()
        compose.onNodeWithText("Info Nonstop").assertDoesNotExist()
        // Focus alone loads the channel's EPG and its preview, so its program texts appear and
        // stream 201 is requested.
        compose.onNodeWithText("Sport Arena").requestFocus()
        compose.waitForText("Magazin sportiv")
        compose.onNodeWithText("Rezumatul etapei.").assertExists()
        compose.onNodeWithText("Meci în direct").assertExists()
        assertTrue(compose.onAllNodesWithText(" - ", substring = true).fetchSemanticsNodes().isNotEmpty())
        waitForRequest("/live/demo/demo123/201.m3u8")
        homeAndBack(app)
        // A channel that loads while the app is stopped waits for its start.
        compose.onNodeWithText("Fotbal Plus").requestFocus()
        homeAndBack(app) { waitForRequest("/live/demo/demo123/202.m3u8") }
        compose.onNodeWithText("Sport Arena").requestFocus()

        // Vezi acum plays the same live URL that the preview requested.
        compose.onNodeWithText("Vezi acum").performClick()
        assertEquals("${xtream.url}live/demo/demo123/201.m3u8", playedUrl())
        compose.waitForText("Sport Arena")
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        // Back returns to Home, where the recent count now shows the one channel watched.
        compose.waitForText("Recent vizionate")
        compose.onNodeWithText("Recent vizionate").assert(hasText("1"))
    }

    /**
     * The server is down at launch, so loading fails and the error shows. Starting the server and
     * pressing retry must then load the channels.
     */
    @Test fun liveShowsTheErrorAndRetryLoadsAgain() {
        compose.launchHome(xtream)
        compose.onNodeWithText("Live TV").performClick()
        compose.waitForText("Nu mă pot conecta la server. Verifică rețeaua.")
        xtream.start()
        compose.onNodeWithText("Reîncearcă").performClick()
        compose.waitForText("Toate")
        compose.onNodeWithText("Sport Arena").assertExists()
    }

    @Test fun favoriteToggleListsTheChannelUnderFavorites() {
        xtream.start()
        compose.launchHome(xtream)
        compose.onNodeWithText("Live TV").performClick()
        compose.waitForText("Toate")
        compose.onNodeWithText("Info Nonstop").requestFocus()
        // The Favorite category chip shows a count of 0, so it is excluded here; this leaves the
        // toggle, and after the save the chip shows 1.
        compose.onNode(hasText("Favorite") and !hasText("0")).performClick()
        compose.waitForText("Salvat")
        compose.onNodeWithText("Favorite").assert(hasText("1"))
        // The back button, found by its content description, returns to Home, where the Favorite
        // tile opens a list holding only the saved channel.
        compose.onNodeWithContentDescription("Înapoi").performClick()
        compose.onNodeWithText("Favorite").performClick()
        compose.waitForText("Info Nonstop")
        compose.onNodeWithText("Sport Arena").assertDoesNotExist()
    }
}
