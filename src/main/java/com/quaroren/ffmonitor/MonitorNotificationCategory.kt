/*
 * Reasons MonitorNotificationPolicy can give for alerting about a job.
 */
package com.quaroren.ffmonitor

enum class MonitorNotificationCategory {
    Started,
    Progress,
    Completed,
    Failed,
    Cancelled,
    Stalled
}
