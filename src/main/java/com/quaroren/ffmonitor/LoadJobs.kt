/*
 * Fetches the job list through a client built from the stored connection.
 */
package com.quaroren.ffmonitor

internal fun loadJobs(active: StoredConnection): List<MonitorJob> = MobileApiClient(active.pairing, active.deviceId, active.credential).listJobs()
