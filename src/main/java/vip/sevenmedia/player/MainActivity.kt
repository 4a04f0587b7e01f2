/*
 * Hosts the Compose UI: the activity draws edge to edge and shows AppRoot inside the app theme on
 * a full-screen surface.
 */
package vip.sevenmedia.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import vip.sevenmedia.player.ui.AppRoot
import vip.sevenmedia.player.ui.theme.SevenMediaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContent, so the window is set to draw behind the
        // system bars before any content is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            SevenMediaTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppRoot()
                }
            }
        }
    }
}
