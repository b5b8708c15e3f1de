/*
 * Drives the settings contact list through the UI against the stub API, adding, editing and
 * deleting one contact and checking what the list shows after each step.
 */
package app.dorsavia.android

import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleTest : AppHarness() {
    /**
     * Scrolls first, since the edit and delete icons can lie below the visible part of the
     * settings screen.
     */
    fun icon(d: String) = compose.onNodeWithContentDescription(d).performScrollTo().performClick()
    fun field(label: String) = compose.onNodeWithText(label)

    @Test
    fun addEditAndDeleteContact() {
        launchHome()
        openSettings()
        waitFor("todoist")
        // The interaction is resolved again at each action, so this one handle opens the editor
        // twice.
        val add = compose.onNodeWithText("Add contact").performScrollTo()
        add.performClick()
        click("Save")
        // A blank name fails the save and the editor closes, so it has to be opened again.
        waitFor("Name is required")
        add.performClick()
        waitFor("New contact")
        field("Name").performTextInput("Grace Hopper")
        field("Email").performTextInput("grace@navy.mil")
        click("Save")
        waitFor("grace@navy.mil")
        icon("Edit Grace Hopper")
        waitFor("Edit contact")
        field("Name").performTextReplacement("Grace B. Hopper")
        click("Save")
        waitFor("Grace B. Hopper")
        compose.onNodeWithText("Grace Hopper").assertDoesNotExist() // replaced, not added
        icon("Delete Grace B. Hopper")
        // Cancel only closes the prompt; the second delete below proves the contact was still
        // listed.
        click("Cancel")
        waitGone("Delete Grace B. Hopper?")
        icon("Delete Grace B. Hopper")
        waitFor("Delete Grace B. Hopper?")
        click("Delete")
        waitGone("Grace B. Hopper")
        waitGone("grace@navy.mil")
    }
}
