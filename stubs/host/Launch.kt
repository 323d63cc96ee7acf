// The start command (README): starts MainActivity under Robolectric, as Android would, with the
// stand-ins serving stubs/drive, and saves a picture of its screen. -Daccount=NAME signs NAME in
// first, and -Dpassword=… then unlocks the notes.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valmelor.ncnotesonedrive.MainActivity
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    // The app's coroutines resume on the main thread, as on a device (see MainActivityTest).
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host(System.getProperty("account", ""))).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        Thread.sleep(50); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun start() {
        if (System.getProperty("account", "").isNotEmpty()) {
            compose.onNodeWithText("Sign in").performClick()
            waitFor("Sign out")
            System.getProperty("password")?.let {
                waitFor("Unlock")
                compose.onNode(hasSetTextAction()).performTextInput(it)
                compose.onNodeWithText("Unlock").performClick()
            }
            repeat(40) { Thread.sleep(50); compose.mainClock.advanceTimeBy(50); compose.waitForIdle() }   // lets images arrive and decode
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val out = File("target/screen.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $out")
    }
}
