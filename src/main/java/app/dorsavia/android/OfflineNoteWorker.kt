/*
 * Uploads notes queued while offline for the signed-in user, running on the IO dispatcher whenever
 * WorkManager starts it. It builds an AuthRepository and NativeApi from the saved base URL, then
 * takes notes from OfflineNoteQueue one at a time, posting each and removing it once the call
 * returns. Failures are recorded on the queued note, and a transient network failure on a note not
 * yet marked failed ends the run with retry so WorkManager reschedules it.
 */
package app.dorsavia.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineNoteWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            val queue = OfflineNoteQueue(applicationContext)
            val baseUrl = applicationContext.getSharedPreferences("dorsavia_settings", Context.MODE_PRIVATE)
                .getString(NativeViewModel.API_BASE_URL_KEY, null) ?: "https://notes-service.example"
            val authRepository =
                AuthRepository(
                    context = applicationContext,
                    apiBaseUrl = baseUrl,
                    secureStore = SecureTokenStore(applicationContext),
                )
            // With no access token nothing is sent: a stored session yields retry, while no
            // session at all ends the run as success with the notes left queued.
            if (authRepository.accessToken() == null) {
                return@withContext if (authRepository.hasStoredSession()) Result.retry() else Result.success()
            }
            val identity = authRepository.restore() ?: return@withContext Result.retry()
            val api =
                NativeApi(
                    baseUrl = baseUrl,
                    auth = authRepository,
                )
            while (true) {
                val note = queue.next(identity.user.id) ?: break
                try {
                    // The note id is sent as clientRequestId, so every resend of one note carries
                    // the same id.
                    api.processNote(
                        text = note.text,
                        timezone = note.timezone,
                        aiEnabled = note.aiEnabled,
                        customSystemPrompt = note.customSystemPrompt,
                        integrationPrompts = note.integrationPrompts,
                        clientRequestId = note.id,
                    )
                    queue.remove(note.id)
                } catch (error: Throwable) {
                    // Without a usable session the note stays queued untouched.
                    if (authRepository.accessToken() == null) {
                        return@withContext if (authRepository.hasStoredSession()) Result.retry() else Result.success()
                    }
                    val updated =
                        if (isTransientNetworkFailure(error)) {
                            queue.recordFailure(note.id, error.message ?: "Network unavailable")
                        } else {
                            queue.recordFailure(note.id, error.message ?: "Note submission failed")
                        }
                    // Non-transient failures, or notes whose record now says failed, don't stop
                    // the run; the loop moves on to queue.next.
                    if (isTransientNetworkFailure(error) && updated?.failed != true) {
                        return@withContext Result.retry()
                    }
                }
            }
            Result.success()
        }
}
