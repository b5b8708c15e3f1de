/*
 * Checks the offline queue's rules: which note comes next, how failures count toward giving up,
 * which errors count as transient, and the backoff cap.
 */
package app.dorsavia.android

import androidx.test.core.app.ApplicationProvider
import java.net.ConnectException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val q = OfflineNoteQueue(ctx)
    private fun note(id: String, at: Long, user: String = "u") = QueuedNote(id, user, "t", "UTC", true, "", createdAt = at)

    @Test
    fun nextIsOldestOfUserPersistedReplacedAndRemoved() {
        q.enqueue(note("new", 5))
        q.enqueue(note("old", 1))
        q.enqueue(note("other", 0, "u2"))
        // A fresh queue on the same context reads the stored JSON: of new(5) and old(1) for user u
        // the smallest createdAt is old, and other(0) is older but belongs to u2.
        assertEquals("old", OfflineNoteQueue(ctx).next("u")?.id)
        // enqueue drops the stored entry and appends the new one, so old now carries createdAt 9
        // and new(5) comes first.
        q.enqueue(note("old", 9)) // same id replaces, not duplicates
        assertEquals("new", q.next("u")?.id)
        q.remove("new")
        assertEquals("old", q.next("u")?.id)
    }

    @Test
    fun failuresCountUpToMaxThenNoteIsSkipped() {
        q.enqueue(note("a", 1))
        q.enqueue(note("b", 2))
        repeat(OfflineQueuePolicy.MAX_ATTEMPTS - 1) { assertFalse(q.recordFailure("a", "e")!!.failed) }
        val last = q.recordFailure("a", "boom")!!
        assertEquals(OfflineQueuePolicy.MAX_ATTEMPTS to "boom", last.attempts to last.lastError)
        assertTrue(last.failed)
        // a reached the attempt limit and is marked failed, so next skips it although it is older.
        assertEquals("b", q.next("u")?.id)
        // With no matching id the map changes nothing and the result stays null.
        assertNull(q.recordFailure("missing", "e"))
    }

    @Test
    fun transientClassificationAndBackoffCap() {
        assertTrue(isTransientNetworkFailure(ApiHttpException(503, "")))
        assertTrue(isTransientNetworkFailure(ApiHttpException(429, "")))
        assertFalse(isTransientNetworkFailure(ApiHttpException(401, "")))
        assertFalse(isTransientNetworkFailure(ApiHttpException(400, "")))
        assertFalse(isTransientNetworkFailure(IllegalStateException("x")))
        // The wrapper matches no branch, but the sequence walks on to its ConnectException cause.
        assertTrue(isTransientNetworkFailure(IllegalStateException("x", ConnectException())))
        // The test expects attempt 40 to be capped at 30 minutes, 1,800,000 ms.
        assertEquals(30 * 60_000L, OfflineQueuePolicy.backoffMillis(40))
    }
}
