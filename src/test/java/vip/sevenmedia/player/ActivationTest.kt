/*
 * Runs the app under Robolectric against a local PanelStub server whose port is fixed once per
 * class. Each test starts from an empty session store and stops the panel afterwards. The tests
 * cover the expired screen and the registration body, the error screen and retry, falling back to
 * a saved session when the panel is unreachable, and logging out when revalidation reports
 * expired.
 */
package vip.sevenmedia.player

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PanelStub
import vip.sevenmedia.player.data.Session

/** Jobs 1, 2 and 4: splash, activation and revalidation against the panel stand-in (which always refuses). */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule val compose = appComposeRule()
    private val panel = PanelStub(port)
    private val saved = Session("http://127.0.0.1:1/", "ana", "pw")

    companion object {
        // The port is set once in @BeforeClass because the panel field initializer reads it for
        // each test instance.
        private var port = 0
        @JvmStatic @BeforeClass fun pointPanel() { port = panelAt() }
    }

    // The DataStore outlives each test's application, so every test starts from a cleared store.
    @Before fun clearStore() = runBlocking { App.container.sessionStore.clear() }

    @After fun stopPanel() = panel.stop()

    /**
     * The panel is up before launch, so the first status answer leads to the expired screen. The
     * MAC is expected upper-cased on screen, and the registration body must carry the same MAC and
     * key the store returns.
     */
    @Test fun expiredShowsIdentityPriceAndPayUrlAndRegisters() {
        panel.start()
        launchApp()
        compose.waitForText("Perioada a expirat")
        val store = App.container.sessionStore
        val (id, mac, key) = runBlocking { Triple(store.deviceId(), store.mac(), store.deviceKey()) }
        compose.onNodeWithText(mac.uppercase()).assertExists()
        compose.onNodeWithText(key).assertExists()
        compose.onNodeWithText("pentru 15€", substring = true).assertExists()
        compose.onNodeWithText(panel.payUrl).assertExists()
        val reg = panel.devices.getValue(id)
        assertEquals(listOf(mac, key, "1.0.0"), listOf(reg["mac"], reg["device_key"], reg["app_version"]))
        assertTrue(reg.getValue("model").isNotBlank())
    }

    /**
     * The panel is down at launch, so the error text appears; starting the panel and pressing
     * retry must then reach the expired screen.
     */
    @Test fun unreachablePanelShowsErrorAndRetryStartsAgain() {
        launchApp()
        compose.waitForText("Nu mă pot conecta. Verifică internetul.")
        panel.start()
        compose.onNodeWithText("Reîncearcă").performClick()
        compose.waitForText("Perioada a expirat")
    }

    /**
     * With a saved session and no panel, the app goes straight to Home, and the repository is
     * built from exactly that session.
     */
    @Test fun unreachablePanelWithSavedSessionGoesHome() {
        runBlocking { App.container.sessionStore.save(saved) }
        launchApp()
        compose.waitForText("Live TV")
        assertEquals(saved, App.container.repository?.session)
    }

    /**
     * The panel is down at launch, so Home appears. After the panel starts, advancing the clock
     * 181 seconds must trigger a revalidation. The expired answer then clears both the stored
     * session and the repository.
     */
    @Test fun revalidationLogsOutWhenPanelSaysExpired() {
        runBlocking { App.container.sessionStore.save(saved) }
        val activity = launchApp().get()
        compose.waitForText("Live TV")
        panel.start()
        compose.mainClock.advanceTimeBy(181_000)
        compose.waitForText("Perioada a expirat")
        assertNull(runBlocking { App.container.sessionStore.read() })
        assertNull(App.container.repository)
        // The back stack holds activation alone, so Back leaves the app.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }
}
