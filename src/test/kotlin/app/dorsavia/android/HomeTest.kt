package app.dorsavia.android

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppHarness() {
    private fun typeNote(text: String) {
        click("Type a note")
        waitFor("Review note")
        compose.onNodeWithText("Note").performTextInput(text)
        click("Save")
    }

    @Test
    fun typedNoteIsSavedAndListedWithTagsAndActions() {
        // With a note already listed, the new one must still show at the top after the reload.
        launchHome("Buy bread.") { it.processNote("buy bread", "UTC", aiEnabled = true, customSystemPrompt = "") }
        // An empty memo is refused and stays in review.
        click("Type a note")
        waitFor("Review note")
        click("Save")
        waitFor("The transcript cannot be empty.")
        click("Discard")
        typeNote("call   the dentist on monday #health")
        waitFor("Call the dentist on monday.")
        waitFor("#health")
        waitFor("1 action")
        compose.onNodeWithText("Call the dentist on monday.").assertIsDisplayed()
    }

    @Test
    fun searchFindsNotesAndPeopleRetriesAfterFailureAndBlankClears() {
        launchHome()
        typeNote("Buy oat milk")
        waitFor("Buy oat milk.")
        stub.outage = true
        val search = compose.onNodeWithText("Search")
        search.performTextInput("oat")
        waitFor("Service unavailable")
        stub.outage = false
        click("Retry")
        waitFor("Buy oat milk.")
        runBlocking {
            NativeApi(stub.baseUrl, AuthRepository(context, stub.baseUrl, SecureTokenStore(context)))
                .savePerson(Person("", "Charles Babbage", "charles@example.com", "", "", "", listOf("Engine")))
        }
        search.performTextClearance()
        search.performTextInput("engine")
        waitFor("charles@example.com")
        search.performTextClearance()
        waitFor("Buy oat milk.")
        // A query typed while the previous one is in flight drops that one without an error.
        val model = NativeViewModel(context as Application)
        model.search("oat", immediate = true)
        model.search("milk")
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !model.state.value.isSearching }
        assertNull(model.state.value.error)
        assertEquals("milk", model.state.value.searchQuery)
    }

    @Test
    fun noteSavedDuringOutageIsQueuedAndSentByTheWorker() {
        launchHome()
        stub.outage = true
        typeNote("Renew the passport")
        // Queued, not handed back for review (the list refresh after it fails too).
        waitFor("Service unavailable")
        waitGone("Review note")
        stub.outage = false
        // The worker was enqueued at sign-in; the test driver stands in for the network coming back.
        val workManager = WorkManager.getInstance(context)
        val work = workManager.getWorkInfosForUniqueWork("dorsavia-offline-notes").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        compose.waitUntil(10_000) { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        click("Retry")
        waitFor("Renew the passport.")
    }
}
