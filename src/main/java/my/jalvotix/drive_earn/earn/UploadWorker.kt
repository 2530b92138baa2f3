/*
 * Schedules and runs background upload: ensure enqueues the wanted jobs, and each job's doWork
 * passes the wifi flag from its input data and a one-based attempt number to
 * EarnSessionHub.runBackground, turning its answer into retry or success.
 */
package my.jalvotix.drive_earn.earn

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager entry point for background upload.
 *
 * Two independent unique-work requests: [ANY_NAME] (any connected network) and [WIFI_NAME]
 * (unmetered only). Each runs EarnSessionHub.runBackground and retries with exponential
 * backoff when that asks for another attempt.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Missing input data reads as false, so such a job behaves as the any-network one.
        val wifiJob = inputData.getBoolean(WIFI_KEY, false)
        // runAttemptCount starts at zero, so the first run passes 1; a true return schedules a
        // retry under the backoff set in request.
        if (EarnSessionHub.runBackground(applicationContext, wifiJob, runAttemptCount + 1)) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    companion object {
        private const val ANY_NAME = "earn-upload"
        private const val WIFI_NAME = "earn-upload-wifi"
        private const val WIFI_KEY = "wifi"

        private fun request(wifiJob: Boolean, network: NetworkType): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(workDataOf(WIFI_KEY to wifiJob))
                .build()

        fun ensure(context: Context, any: Boolean, wifi: Boolean) {
            val workManager = WorkManager.getInstance(context)
            if (any) {
                // KEEP leaves an already queued or running job of this name in place and drops the
                // new request, so repeated ensure calls do not stack jobs; with both flags false
                // nothing is enqueued.
                workManager.enqueueUniqueWork(ANY_NAME, ExistingWorkPolicy.KEEP, request(false, NetworkType.CONNECTED))
            }
            if (wifi) {
                workManager.enqueueUniqueWork(
                    WIFI_NAME,
                    ExistingWorkPolicy.KEEP,
                    request(true, NetworkType.UNMETERED),
                )
            }
        }
    }
}
