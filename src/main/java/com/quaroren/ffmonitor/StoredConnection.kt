package com.quaroren.ffmonitor

/**
 * A pairing kept on the phone, with the device id and credential that every /mobile/v1 call sends.
 */
data class StoredConnection(
    val pairing: PairingPayload,
    val deviceId: String,
    val credential: String,
)
