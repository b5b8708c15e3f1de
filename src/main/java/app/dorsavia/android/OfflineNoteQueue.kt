package app.dorsavia.android

import android.content.Context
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
