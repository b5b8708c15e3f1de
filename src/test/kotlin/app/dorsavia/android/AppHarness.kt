package app.dorsavia.android

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.dorsavia.stubs.ApiStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** MainActivity under Robolectric, its API base URL setting pointed at the stand-in. */
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    val stub = ApiStub().start()
    val context: Context = ApplicationProvider.getApplicationContext()
    val settings = context.getSharedPreferences("dorsavia_settings", Context.MODE_PRIVATE)

    @Before
    fun pointAtStub() {
        settings.edit().putString(NativeViewModel.API_BASE_URL_KEY, stub.baseUrl).commit()
        // The worker runs only when a test lets it (constraints met through the test driver).
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stop() = stub.close()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** A stored session of a new account (as a past sign-up leaves it), past onboarding, on the home screen showing [shown]. */
    fun launchHome(shown: String = "No notes yet", prepare: suspend (NativeApi) -> Unit = {}): ActivityScenario<MainActivity> {
        runBlocking {
            val auth = AuthRepository(context, stub.baseUrl, SecureTokenStore(context))
            auth.signUp("Ada Lovelace", "ada@example.com", "secret-pass", "UTC")
            prepare(NativeApi(stub.baseUrl, auth))
        }
        settings.edit().putBoolean("onboarding_done", true).commit()
        return launch().also {
            waitFor(shown)
            // The settings load at start caches the theme last, so a test's own settings changes
            // can't be overwritten by its late answer.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); settings.contains("dark_theme") }
        }
    }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Opens settings and waits for the load it starts, so no late answer overwrites a change. */
    fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()
}
