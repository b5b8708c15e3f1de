/*
 * Drives the account flows through the UI against ApiStub: creating an account, stepping through
 * onboarding and relaunching to the restored session, then a sign-in that fails with the API's
 * message before succeeding.
 */
package app.dorsavia.android

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppHarness() {
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun createAccountOnboardThenRestoreOnRelaunch() {
        launch()
        waitFor("Create account")
        // Each mode shows exactly one node labelled Create account: here it is the switch, and at
        // the second click it is the submit button.
        click("Create account")
        type("Name", "Grace Hopper")
        type("Email", "grace@example.com")
        type("Password", "cobol-1959")
        click("Create account")
        waitFor("Welcome, Grace")
        click("Next")
        // Granted through Robolectric's shadow application because no system permission dialog can
        // be answered in this host.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Allow microphone")
        waitFor("Microphone ready")
        click("Continue")
        click("Finish")
        waitFor("No notes yet")
        // A new activity and view model: the stored session and the onboarding mark bring it home.
        launch()
        waitFor("Type a note")
    }

    @Test
    fun signInShowsTheApiMessageThenSignsIn() {
        // The account is made directly through AuthRepository and the local tokens are then
        // cleared, so the app starts signed out while the server knows the user.
        runBlocking { AuthRepository(context, stub.baseUrl, SecureTokenStore(context)).signUp("Ada", "ada@example.com", "right-pass", "UTC") }
        SecureTokenStore(context).clear()
        launch()
        waitFor("Create account")
        type("Email", "ada@example.com")
        type("Password", "wrong-pass")
        click("Sign in")
        // The API's 401 message reaches the screen through the error slot under the fields.
        waitFor("Invalid email or password")
        type("Email", "ada@example.com")
        type("Password", "right-pass")
        click("Sign in")
        waitFor("Welcome, Ada")
    }
}
