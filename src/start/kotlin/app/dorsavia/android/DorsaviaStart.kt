package app.dorsavia.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorsavia.stubs.ApiStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric is the Android host. Starts the API stand-in,
 * points the app's API base URL setting at it, launches MainActivity and prints what the screen
 * shows. Run it with the README's start command; the test run leaves it out (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DorsaviaStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ApiStub().start().use { stub ->
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("dorsavia_settings", Context.MODE_PRIVATE).edit()
                .putString(NativeViewModel.API_BASE_URL_KEY, stub.baseUrl).commit()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The session restore shows a spinner first; the screen is ready when it is gone.
                compose.waitUntil(10_000) {
                    compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                        .fetchSemanticsNodes().isEmpty()
                }
                println("API stand-in: ${stub.baseUrl}")
                println(compose.onRoot(useUnmergedTree = true).printToString())
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screen: ${png.absolutePath}")
                }
            }
        }
    }
}
