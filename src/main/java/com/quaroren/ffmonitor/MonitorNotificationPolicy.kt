/*
 * Decides whether a polled job snapshot deserves a notification, and gives each job a stable
 * notification id.
 */
package com.quaroren.ffmonitor

object MonitorNotificationPolicy {
    /**
     * String.hashCode is deterministic, so one job id always maps to the same id.
     */
    fun notificationId(jobId: String): Int =
        "ff-monitor-job-v1:$jobId".hashCode()

    fun alert(
        previousStatus: String?,
        previousMilestone: Int?,
        job: MonitorJob
    ): MonitorAlert? {
        // Status is lowercased before it is compared with previousStatus, so the caller must keep
        // the lowercased form for repeats to be suppressed; a repeated or unlisted status falls
        // through to the progress check.
        val status = job.status.lowercase()
        // A move from starting to running alerts Started again because the two strings differ.
        val category = when (status) {
            "starting", "running" -> if (previousStatus != status) MonitorNotificationCategory.Started else null
            "completed" -> if (previousStatus != status) MonitorNotificationCategory.Completed else null
            "failed" -> if (previousStatus != status) MonitorNotificationCategory.Failed else null
            "cancelled" -> if (previousStatus != status) MonitorNotificationCategory.Cancelled else null
            "stalled", "unknown" -> if (previousStatus != status) MonitorNotificationCategory.Stalled else null
            else -> null
        }
        if (category != null) {
            return MonitorAlert(category, job, "${job.name}: ${status.replaceFirstChar(Char::uppercase)}")
        }

        // Progress is rounded down to 25% steps; each step alerts once.
        val milestone = job.progressPercent?.let { (it / 25) * 25 }
        // For example 74 gives 50 and 100 gives 100, while 0 to 24 give 0 and 130 gives 125, both
        // outside the range and silent.
        if (milestone == null || milestone !in 25..100 || milestone == previousMilestone) return null
        return MonitorAlert(
            MonitorNotificationCategory.Progress,
            job,
            "${job.name}: $milestone%"
        )
    }
}
