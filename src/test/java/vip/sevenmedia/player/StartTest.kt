/*
 * Points the panel at a port where nothing listens, then launches the app. Start must end on the
 * connection error, showing the stored MAC in upper case, the device key and a retry button, with
 * no Xtream repository created.
 */
package vip.sevenmedia.player

import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = appComposeRule()

    companion object {
        // The panel address is read when the application is created, so it has to be set before
        // any test launches the app.
        @JvmStatic @BeforeClass fun noPanel() { panelAt() }
    }

    @Test fun startEndsOnActivationErrorWithIdentity() {
        launchApp()
        compose.waitForText("Nu mă pot conecta. Verifică internetul.")
        val store = App.container.sessionStore
        val (mac, key) = runBlocking { store.mac() to store.deviceKey() }
        compose.onNodeWithText(mac.uppercase()).assertExists()
        compose.onNodeWithText(key).assertExists()
        compose.onNodeWithText("Reîncearcă").assertExists()
        assertTrue(App.container.repository == null)
    }
}
