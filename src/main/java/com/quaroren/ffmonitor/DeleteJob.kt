/*
 * Deletes a job on the server off the main thread, then removes it from shared Compose state and
 * clears the selection, or shows the failure message.
 */
package com.quaroren.ffmonitor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteJob(
    active: StoredConnection,
    job: MonitorJob,
    jobs: MutableState<List<MonitorJob>>,
    selectedJob: MutableState<MonitorJob?>,
    error: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            MobileApiClient(active.pairing, active.deviceId, active.credential).delete(job.id)
        }
        // Reached only if the server delete returned without throwing.
        jobs.value = jobs.value.filterNot { it.id == job.id }
        selectedJob.value = null
        error.value = ""
    } catch (exception: Exception) {
        error.value = exception.message ?: "Could not delete the finished monitored task."
    }
}
