/*
 * Pairs one job snapshot with its reason to notify and display text.
 */
package com.quaroren.ffmonitor

data class MonitorAlert(
    val category: MonitorNotificationCategory,
    val job: MonitorJob,
    val body: String
)
