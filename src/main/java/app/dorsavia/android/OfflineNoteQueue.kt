package app.dorsavia.android

import android.content.Context
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray

/**
 * Notes waiting to be sent, oldest first, stored as JSON so they survive a restart.
 */
class OfflineNoteQueue(context: Context) {
    private val preferences = context.getSharedPreferences("dorsavia_offline_queue", Context.MODE_PRIVATE)

    fun enqueue(note: QueuedNote) = update { it.filterNot { queued -> queued.id == note.id } + note }

    /** The oldest note of this user that has not given up. */
    fun next(userId: String): QueuedNote? = synchronized(LOCK) {
        read().filter { it.userId == userId && !it.failed }.minByOrNull { it.createdAt }
    }

    fun remove(id: String) = update { notes -> notes.filterNot { it.id == id } }

    fun recordFailure(id: String, message: String): QueuedNote? {
        var updated: QueuedNote? = null
        update { notes ->
            notes.map { note ->
                if (note.id != id) return@map note
                val attempts = note.attempts + 1
                note.copy(attempts = attempts, lastError = message, failed = attempts >= OfflineQueuePolicy.MAX_ATTEMPTS)
                    .also { updated = it }
            }
        }
        return updated
    }

    private fun read(): List<QueuedNote> {
        val array = JSONArray(preferences.getString(KEY, "[]"))
        return List(array.length()) { QueuedNote.fromJson(array.getJSONObject(it)) }
    }

    // The view model and the worker each hold a queue, so every read-modify-write shares one lock.
    private fun update(change: (List<QueuedNote>) -> List<QueuedNote>) = synchronized(LOCK) {
        val notes = change(read())
        preferences.edit().putString(KEY, JSONArray(notes.map { it.toJson() }).toString()).commit()
        Unit
    }

    private companion object {
        const val KEY = "notes"
        val LOCK = Any()
    }
}

// Walks the cause chain looking for a failure worth retrying later.
fun isTransientNetworkFailure(error: Throwable): Boolean =
    generateSequence(error) { it.cause }.any { current ->
        when {
            // Only these HTTP statuses count as transient. Other statuses fall through and stay
            // non-retryable unless another cause matches.
            current is ApiHttpException &&
                current.statusCode in setOf(408, 409, 425, 429, 500, 502, 503, 504) -> true
            current is IOException && current !is ApiHttpException -> true
            current is SocketTimeoutException ||
                current is UnknownHostException ||
                current is ConnectException -> true
            else -> false
        }
    }
