/*
 * Exercises the settings screen against the stub: loading and refreshing contacts, checking,
 * saving and removing an own API key, the audio and theme switches across a restart, and sign-out
 * refused while recording.
 */
package app.dorsavia.android

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppHarness() {
    /**
     * Scrolls before acting, because a node may lie below the visible part of the settings screen.
     */
    fun node(t: String) = compose.onNodeWithText(t).performScrollTo()
    fun tap(t: String) = node(t).performClick()
    /**
     * Writes through the API directly with a blank id, so an open settings screen learns of it
     * only by reloading.
     */
    fun addPerson(name: String) = runBlocking {
        NativeApi(stub.baseUrl, AuthRepository(context, stub.baseUrl, SecureTokenStore(context)))
            .savePerson(Person("", name, "", "", "", "", emptyList()))
    }

    @Test
    fun loadsRefreshesAndCloses() {
        launchHome()
        addPerson("Grace Hopper")
        openSettings()
        waitFor("todoist"); waitFor("slack"); waitFor("Grace Hopper")
        // Added after the screen loaded, so only the Refresh below can bring it in.
        addPerson("Alan Turing")
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Alan Turing")
        compose.onNodeWithContentDescription("Close").performClick()
        waitGone("Connected apps")
    }

    @Test
    fun ownKeyIsCheckedSavedWithAnOfferedModelValidatedAndRemoved() {
        launchHome()
        openSettings()
        waitFor("todoist")
        tap("Own key")
        tap("Validate key")
        waitFor("Enter an API key first")
        node("API key").performTextInput("abc")
        node("Model").performTextReplacement("anthropic/claude-haiku-4-5")
        tap("Save AI settings")
        waitFor("Unrecognised API key")
        node("API key").performTextReplacement("sk-test-1")
        // Once the stub accepts the key, the save succeeds, Remove key appears and a model offered
        // for the key is listed.
        tap("Save AI settings")
        waitFor("Remove key")
        waitFor("openai/gpt-5")
        tap("Validate key")
        waitFor("Key works with openai/gpt-5")
        tap("Remove key")
        waitFor("Keys removed from account")
        waitGone("Remove key")
    }

    @Test
    fun switchesSaveAndDarkThemeSurvivesRestart() {
        val first = launchHome()
        openSettings()
        waitFor("todoist")
        tap("Retain original audio")
        waitFor("Audio preference saved")
        tap("Dark theme")
        // The preference is already written when the tap returns, before the server confirms with
        // Theme saved.
        assertTrue(settings.getBoolean("dark_theme", false))
        node("Dark theme").assertIsOn()
        waitFor("Theme saved")
        first.close()
        // A fresh launch on the same stored session and preferences, so no new sign-up is needed.
        launch()
        waitFor("No notes yet")
        openSettings()
        // The theme switch reads the local preference at once; retain audio arrives with the
        // settings load, so it is polled.
        node("Dark theme").assertIsOn()
        compose.waitUntil(10_000) { runCatching { node("Retain original audio").assertIsOn() }.isSuccess }
    }

    @Test
    fun signOutIsRefusedWhileRecordingThenSignsOut() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Reads leave the buffer untouched and pause 20 ms, so the recording keeps running without
        // a tone.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, o: Int, n: Int, b: Boolean): Int { Thread.sleep(20); return n }
            }
        }
        launchHome()
        click("Record")
        waitFor("Stop")
        openSettings()
        // Sign-out is refused during recording and the dialog stays open, so the test closes it
        // itself.
        tap("Sign out")
        compose.onNodeWithContentDescription("Close").performClick()
        // Still signed in: the recording stops and is transcribed with the session.
        click("Stop")
        waitFor("Transcription failed")
        openSettings()
        tap("Sign out")
        // Nothing is being captured now, so sign-out goes through and the sign-in screen returns.
        waitFor("Sign in")
    }
}
