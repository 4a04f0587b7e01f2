package vip.sevenmedia.player

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.XtreamStub
import vip.sevenmedia.player.data.Session
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The compose rule for launching MainActivity. A standard test dispatcher keeps effects on the main
 * thread when a network call resumes them, as the app's own dispatcher does on a device.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

/** A loopback port with nothing listening on it now. */
fun freePort(): Int = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

/** Points the app's panel at [port] on this machine; call before the application is created. */
fun panelAt(port: Int = freePort()): Int = port.also { System.setProperty("panel.url", "http://127.0.0.1:$it/") }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun launchApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun XtreamStub.session() = Session(url, username, password)

/** [launchHome] with a session on [stub]. */
fun ComposeTestRule.launchHome(stub: XtreamStub) = launchHome(stub.session())

/** Saves [session] and starts the app with the panel unreachable, so the splash goes home with it. */
fun ComposeTestRule.launchHome(session: Session): ActivityController<MainActivity> {
    runBlocking { App.container.sessionStore.save(session) }
    return launchApp().also { waitForText("Live TV") }
}

/** A test of the app behind the activation check: the panel is unreachable and a session on [xtream] is saved. */
abstract class XtreamAppTest {
    @get:Rule val compose = appComposeRule()
    protected val xtream = XtreamStub(port = freePort())

    companion object {
        @JvmStatic @BeforeClass fun noPanel() { panelAt() }
    }

    // The DataStore outlives each test's application, so every test starts from a cleared store.
    @Before fun clearStore() = runBlocking { App.container.sessionStore.clear() }

    @After fun stopXtream() = xtream.stop()

    /** The URL of the playback the app hands to the player, once it has one. */
    protected fun playedUrl(): String? {
        compose.waitUntil { App.container.pendingPlayback != null }
        return App.container.pendingPlayback?.url
    }

    /** Whether the one player on [activity]'s screen is set to play. */
    private fun playing(activity: Activity): Boolean {
        fun View.players(): List<PlayerView> = when (this) {
            is PlayerView -> listOf(this)
            is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).players() }
            else -> emptyList()
        }
        return activity.window.decorView.players().single().player!!.playWhenReady
    }

    /**
     * Stops the app as Home does, runs [whileStopped], then brings it back, checking the player at
     * each step.
     */
    protected fun homeAndBack(app: ActivityController<MainActivity>, whileStopped: () -> Unit = {}) {
        assertTrue(playing(app.get()))
        compose.runOnUiThread { app.pause().stop() }
        whileStopped()
        assertFalse(playing(app.get()))
        compose.runOnUiThread { app.restart().resume() }
        assertTrue(playing(app.get()))
    }

    /**
     * Lets the app's clock run until [path] has been asked of the Xtream stand-in. The compose clock
     * leaves the main looper's own queue alone, so what is due there (the player's part) runs too.
     */
    protected fun waitForRequest(path: String) = compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        xtream.requests.any { it.startsWith(path) }
    }
}
