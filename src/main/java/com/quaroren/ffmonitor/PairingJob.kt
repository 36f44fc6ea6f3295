/*
 * Pairs the phone off the main thread by claiming the pairing under the trimmed device name, then
 * collecting the credential, saving both and reporting status.
 */
package com.quaroren.ffmonitor

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runPairing(
    context: Context,
    pairing: PairingPayload,
    onPaired: (PairingPayload) -> Unit,
    deviceName: MutableState<String>,
    status: MutableState<String>,
    pairingInProgress: MutableState<Boolean>,
) {
    try {
        val credential = withContext(Dispatchers.IO) {
            val api = PairingApi(pairing)
            api.claim(deviceName.value.trim())
            api.collectCredential()
        }
        PairedConnectionStore(context).save(pairing, credential)
        status.value = "Phone paired."
        onPaired(pairing)
    } catch (error: Exception) {
        // A failure in claim, collection or save skips onPaired and shows the exception's message.
        status.value = error.message ?: "Pairing failed."
    } finally {
        // Cleared on success and failure alike.
        pairingInProgress.value = false
    }
}
