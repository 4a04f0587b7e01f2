package vip.sevenmedia.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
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

/** Saves a session on [stub] and starts the app with the panel unreachable, so the splash goes home with it. */
fun ComposeTestRule.launchHome(stub: XtreamStub): ActivityController<MainActivity> {
    runBlocking { App.container.sessionStore.save(stub.session()) }
    return launchApp().also { waitForText("Live TV") }
}
