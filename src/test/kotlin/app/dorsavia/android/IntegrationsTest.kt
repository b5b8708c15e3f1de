package app.dorsavia.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntegrationsTest : AppHarness() {
    /**
     * i picks among same-labelled nodes, such as the second provider's button; scrolling first
     * brings rows below the fold into reach.
     */
    fun tap(t: String, i: Int = 0) = compose.onAllNodesWithText(t)[i].performScrollTo().performClick()

    /** Connects the first unconnected provider and answers the URL the app opened in a browser. */
    fun connect(): Intent {
        tap("Connect")
        var opened: Intent? = null
        // Reading the nodes lets the main looper run, so the effect that opens the URL can.
        compose.waitUntil(10_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes(); shadowOf(context as Application).nextStartedActivity?.also { opened = it } != null }
        // waitUntil returns only once an intent was captured and throws on timeout, so opened is
        // set here.
        return opened!!
    }

    @Test
    fun connectCallbackDisconnectAndInstructions() {
        val scenario = launchHome()
        val failed = "Integration callback validation failed"
        fun callback(uri: String) = scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
        openSettings()
        waitFor("slack")
        tap("Connect") // todoist: simulation mode, no browser
        waitFor("Simulated workspace")
        val bridge = connect()
        assertEquals(Intent.ACTION_VIEW, bridge.action)
        val http = URL(bridge.dataString).openConnection() as HttpURLConnection
        // The redirect is not followed, so its Location header, the app callback URI, can be read
        // and delivered by hand.
        http.instanceFollowRedirects = false
        assertEquals(302, http.responseCode)
        val location = http.getHeaderField("Location")
        callback(location)
        waitFor("Slack workspace")
        callback(location) // replayed
        waitFor(failed)
        tap("Disconnect", 1)
        waitGone("Slack workspace")
        fun cb(state: String?, provider: String = "slack", status: String = "connected") =
            callback("dorsavia-android://integration/callback?state=$state&provider=$provider&status=$status")
        // The state value the app stored when connect() opened the browser, so cb can present a
        // state the app expects.
        fun pending() = settings.getString("pending_integration_state", null)
        // Each fresh connect clears the previous failure message, so the next waitFor sees a new
        // failure and not the old one.
        connect(); waitGone(failed)
        cb("forged") // foreign state
        waitFor(failed)
        connect(); waitGone(failed)
        // Valid state but the wrong provider, which must still fail validation.
        cb(pending(), "todoist")
        waitFor(failed)
        connect()
        // A valid state with status denied gets its own message, distinct from a validation
        // failure.
        cb(pending(), status = "denied")
        waitFor("Integration connection was not completed")
        compose.onNodeWithText("slack instructions").performScrollTo().performTextInput("Post to #notes")
        // Index 1 targets the second provider's Save instructions, matching the slack field filled
        // above.
        tap("Save instructions", 1)
        waitFor("Integration instructions saved")
    }
}
