/*
 * Builds the scaffold body from shared state holders: the pairing screen while settings are open,
 * a connect prompt when nothing is paired, and the job monitor otherwise. Pairing reloads the
 * stored connection and starts the foreground notification service, while unpairing clears the
 * store, the connection and the job list.
 */
package com.quaroren.ffmonitor

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun FFMonitorAppContent(
    context: Context,
    settingsOpen: MutableState<Boolean>,
    connection: MutableState<StoredConnection?>,
    jobs: MutableState<List<MonitorJob>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    selectedJob: MutableState<MonitorJob?>,
    scope: CoroutineScope,
): @Composable (PaddingValues) -> Unit = { innerPadding ->
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // Settings are checked first, so the pairing screen can still be opened to unpair while a
        // connection exists.
        when {
            settingsOpen.value -> PairingScreen(
                connection = connection.value,
                onPaired = {
                    connection.value = PairedConnectionStore(context).read()
                    settingsOpen.value = false
                    context.startForegroundService(Intent(context, MonitorNotificationService::class.java))
                },
                onCancel = { settingsOpen.value = false },
                onUnpair = {
                    PairedConnectionStore(context).clear()
                    connection.value = null
                    jobs.value = emptyList()
                    settingsOpen.value = false
                },
            )

            connection.value == null -> EmptyConnection(onConnect = { settingsOpen.value = true })
            else -> MonitorScreen(
                jobs = jobs.value,
                loading = loading.value,
                error = error.value,
                onOpen = { selectedJob.value = it },
            )
        }
        // Drawn after the when inside the same Box, so the detail sits over whichever screen is
        // shown; delete does nothing without a connection and runs in the caller's scope.
        selectedJob.value?.let { job ->
            MonitorDetail(
                job = job,
                onClose = { selectedJob.value = null },
                onDelete = {
                    val paired = connection.value ?: return@MonitorDetail
                    scope.launch {
                        // Receives the state holders rather than their current values, so it works
                        // with whatever they hold when it runs.
                        deleteJob(paired, job, jobs, selectedJob, error)
                    }
                },
            )
        }
    }
}
