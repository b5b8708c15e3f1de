/*
 * Schedules a single run of OfflineNoteWorker that waits for a connected network and backs off
 * exponentially from 15 seconds between retries.
 */
package app.dorsavia.android

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object OfflineNoteWork {
    private const val UNIQUE_WORK = "dorsavia-offline-notes"

    fun enqueue(context: Context) {
        val request =
            OneTimeWorkRequest.Builder(OfflineNoteWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    15_000L,
                    TimeUnit.MILLISECONDS,
                )
                .build()

        // KEEP under one fixed name drops this request while an earlier one is still pending or
        // running, so repeated calls never stack workers.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
