package vip.sevenmedia.player

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 8 and 9: Movies and Series from Home against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoviesSeriesTest : XtreamAppTest() {
    /**
     * Takes the first match because onNodeWithText fails when a text appears on more than one
     * node, as a title can in a list and in its overlay.
     */
    private fun ComposeTestRule.click(text: String) = onAllNodesWithText(text)[0].performClick()

    @Test fun moviesFilterByCategoryShowTheOverlayAndPlayTheMovieUrl() {
        xtream.start()
        compose.launchHome(xtream)
        compose.click("Filme")
        compose.waitForText("Drumul spre nord")
        // Picking Comedie must replace the list, so each category switch is checked in both
        // directions: the new title appears and the old one is gone.
        compose.onNodeWithText("Vecinii").assertDoesNotExist()
        compose.click("Comedie")
        compose.waitForText("Vecinii")
        compose.onNodeWithText("Drumul spre nord").assertDoesNotExist()
        compose.click("Toate")
        compose.waitForText("Drumul spre nord")
        compose.click("Ultima cursă")
        // The overlay's meta line joins year, genre and rating with a spaced dot, and the test
        // expects this exact layout.
        compose.onNodeWithText("2021  ·  Acțiune  ·  ★ 6.8").assertExists()
        compose.onNodeWithText("Fără descriere.").assertExists()
        compose.click("Înapoi")
        compose.onNodeWithText("Fără descriere.").assertDoesNotExist()
        compose.click("Drumul spre nord")
        compose.onNodeWithText("O călătorie prin munți.").assertExists()
        compose.click("Redă")
        // A movie plays from the Xtream path movie/user/password/stream id, with the .mp4
        // extension.
        assertEquals("${xtream.url}movie/demo/demo123/5001.mp4", playedUrl())
    }

    @Test fun moviesShowTheErrorWhenTheServerFails() {
        compose.launchHome(xtream)
        compose.click("Filme")
        compose.waitForText("Nu pot încărca filmele")
    }

    @Test fun seriesShowSortedSeasonsAndPlayTheEpisodeUrl() {
        xtream.start()
        val activity = compose.launchHome(xtream).get()
        compose.click("Seriale")
        compose.waitForText("Orașul de pe râu")
        compose.click("Documentare")
        compose.waitForText("Planeta albastră")
        compose.click("Drame")
        compose.waitForText("Orașul de pe râu")
        compose.click("Orașul de pe râu")
        compose.waitForText("Sezonul 10")
        compose.onNodeWithText("O familie și un oraș mic.").assertExists()
        // The x position of each season tab must grow with the season number. A plain string sort
        // would order them 1, 10, 2, so this catches a sort by text.
        val left = listOf("1", "2", "10").map { compose.onNodeWithText("Sezonul $it").fetchSemanticsNode().boundsInRoot.left }
        assertEquals(left.sorted(), left)
        // The opened series starts on a season other than 10, because E2 Podul disappears once
        // Sezonul 10 is picked.
        compose.onNodeWithText("E2  Podul").assertExists()
        compose.onNodeWithText("00:44:30").assertExists()
        // A system back press must close the series details and return to the list.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Sezonul 10").assertDoesNotExist()
        compose.click("Orașul de pe râu")
        compose.waitForText("Sezonul 10")
        compose.click("Sezonul 10")
        compose.onNodeWithText("E2  Podul").assertDoesNotExist()
        compose.click("E1  Finalul")
        assertEquals("${xtream.url}series/demo/demo123/9101.mp4", playedUrl())
    }

    @Test fun seriesFavoritesListTheStoredFavorites() {
        xtream.start()
        compose.launchHome(xtream)
        compose.click("Seriale")
        compose.waitForText("Orașul de pe râu")
        compose.click("⭐ Favorite")
        compose.waitForText("Niciun favorit în Seriale — apasă ♥ la un serial.")
        // Marks id 901 as a favorite in the store while the screen is open. Drame is clicked next
        // so that picking Favorite again reloads the list.
        runBlocking { App.container.sessionStore.toggleFavorite(901) }
        compose.click("Drame")
        compose.click("⭐ Favorite")
        // The favorite shows up while its series belongs to another category, so the Favorite view
        // is not limited to the last picked category.
        compose.waitForText("Planeta albastră")
        compose.onNodeWithText("Orașul de pe râu").assertDoesNotExist()
    }
}
