/*
 * Runs OfflineNoteWorker directly over OfflineNoteQueue against ApiStub or a small fake server.
 * The cases: only the signed-in user's notes are sent, each once even after a lost reply; a
 * rejected note is given up without blocking others; an outage retries without counting an attempt
 * or losing the session; a transient send failure counts an attempt; and the worker finishes
 * without touching the queue when no session exists. The worker finds its server through the
 * shared settings, so point must run before work().
 */
package app.dorsavia.android

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import app.dorsavia.stubs.ApiStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineWorkerTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val stub = ApiStub().start()
    private val q = OfflineNoteQueue(ctx)
    /**
     * Writes the same base-URL key the app reads; it returns commit's result, which setUp asserts.
     */
    private fun point(url: String) = ctx.getSharedPreferences("dorsavia_settings", 0).edit()
        .putString(NativeViewModel.API_BASE_URL_KEY, url).commit()
    private val auth get() = AuthRepository(ctx, stub.baseUrl, SecureTokenStore(ctx))
    private fun signUp() = runBlocking { auth.signUp("A", "a@x.io", "pw", "UTC") }.user.id
    /**
     * at becomes createdAt, so later notes in a test are given 2 to order them after the default
     * 1.
     */
    private fun note(id: String, user: String, at: Long = 1, text: String = "note $id", attempts: Int = 0) =
        QueuedNote(id, user, text, "UTC", false, "", createdAt = at, attempts = attempts)
    /**
     * The builder runs doWork directly, without WorkManager scheduling or constraints.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<OfflineNoteWorker>(ctx).build().doWork() }
    /**
     * Raw transcripts as the server lists them, newest first: b, sent later, comes before a.
     */
    private fun serverNotes() = runBlocking { NativeApi(stub.baseUrl, auth).notes() }.map { it.rawTranscript }

    @Before
    fun setUp() = assertTrue(point(stub.baseUrl))

    @After
    fun stop() = stub.close()

    @Test
    fun drainsOwnNotesOnceEach() {
        val uid = signUp()
        // "a" already reached the server once (reply lost): the resend must not duplicate it
        runBlocking { NativeApi(stub.baseUrl, auth).processNote("note a", "UTC", false, "", clientRequestId = "a") }
        // The queued id matches the clientRequestId of the earlier send, so the server sees the
        // resend as that same note.
        q.enqueue(note("a", uid))
        q.enqueue(note("b", uid, 2))
        // Belongs to another user, so it must stay queued while uid's notes drain.
        q.enqueue(note("c", "someone-else"))
        assertEquals(Result.success(), work())
        assertNull(q.next(uid))
        assertEquals("c", q.next("someone-else")?.id)
        assertEquals(listOf("note b", "note a"), serverNotes())
    }

    @Test
    fun rejectedNoteIsGivenUpWithoutBlockingOthers() {
        val uid = signUp()
        // A blank transcript is refused by the API, yet the run still ends in success and "ok" is
        // sent after it.
        q.enqueue(note("bad", uid, text = " "))
        q.enqueue(note("ok", uid, 2))
        assertEquals(Result.success(), work())
        assertEquals(listOf("note ok"), serverNotes())
        assertNull(q.next(uid))
        assertNotNull(q.recordFailure("bad", "")) // kept (as failed), not dropped
    }

    @Test
    fun outageRetriesKeepingNoteAndSession() {
        val uid = signUp()
        q.enqueue(note("a", uid))
        stub.outage = true
        // The outage gives retry while attempts stays at 0, so an unreachable server does not use
        // up a note's tries.
        assertEquals(Result.retry(), work())
        assertEquals(0, q.next(uid)?.attempts)
        assertTrue(auth.hasStoredSession())
    }

    @Test
    fun transientSendFailureCountsAttemptAndRetries() {
        val uid = signUp()
        // Identity answers, note submission is unavailable.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val me = ex.requestURI.path.endsWith("/me")
                val body = (if (me) """{"user":{"id":"$uid","email":"e"}}""" else "{}").toByteArray()
                // /me answers 200 with uid, so the session holds and every other path, note
                // submission included, gets 503.
                ex.sendResponseHeaders(if (me) 200 else 503, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        point("http://127.0.0.1:${fake.address.port}")
        // One failure lifts this note from MAX_ATTEMPTS - 1 to the cap; the final check shows
        // next() then skips it and returns b with 1 attempt, so b was tried too.
        q.enqueue(note("last-try", uid, attempts = OfflineQueuePolicy.MAX_ATTEMPTS - 1))
        q.enqueue(note("b", uid, 2))
        val result = work()
        // The fake server is stopped before the assertions so a failed check cannot leave it
        // running.
        fake.stop(0)
        assertEquals(Result.retry(), result)
        assertEquals("b" to 1, q.next(uid)?.let { it.id to it.attempts })
    }

    @Test
    fun withoutSessionFinishesAndLeavesQueue() {
        // No sign-up ran, so there is no session: the run succeeds and the note keeps 0 attempts.
        q.enqueue(note("a", "u"))
        assertEquals(Result.success(), work())
        assertEquals(0, q.next("u")?.attempts)
    }
}
