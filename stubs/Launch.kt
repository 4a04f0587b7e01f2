// The start command's launcher, the host's part only (mvn -B test -Dtest=Launch): starts both stand-ins,
// points the app's panel at this machine, launches MainActivity under Robolectric on a TV-sized screen,
// and for each screen the app reaches writes target/screens/screen-N.png and prints the texts it shows.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import vip.sevenmedia.player.MainActivity
import java.io.File

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    companion object {
        private val panel = PanelStub()
        private val xtream = XtreamStub()

        @JvmStatic @BeforeClass fun startStandIns() {
            panel.start(); xtream.start()
            System.setProperty("panel.url", panel.url)
            println("panel stand-in: ${panel.url}   Xtream stand-in: ${xtream.url} (user ${xtream.username})")
        }

        @JvmStatic @AfterClass fun stopStandIns() { panel.stop(); xtream.stop() }
    }

    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = emptyList<String>()
        var screens = 0
        var still = 0
        // Let the app run until what it shows has stayed the same for 3 s (at most 60 s).
        for (tick in 0 until 300) {
            compose.mainClock.advanceTimeBy(200)
            val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            if (texts != shown) {
                shown = texts; still = 0; screens++
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                val png = File("target/screens/screen-$screens.png").apply { parentFile!!.mkdirs() }
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screen $screens (${png.path}):")
                texts.forEach { println("   $it") }
            } else if (++still >= 15) break
            Thread.sleep(200)
        }
        println("registered devices: ${panel.devices.values}")
    }
}
