package com.quaroren.ffmonitor

import android.content.Context
import java.security.MessageDigest
import java.util.Base64

/**
 * Keeps the pairing in the app's private preferences: the ConnectionRecordCodec record in one file
 * and the credential in another, so the record never holds it.
 */
internal class PairedConnectionStore(context: Context) {
    private val records = context.getSharedPreferences("ff_monitor_connection", Context.MODE_PRIVATE)
    private val credentials = context.getSharedPreferences("ff_monitor_credential", Context.MODE_PRIVATE)

    /**
     * The device id is the hex SHA-256 of this phone's public key, which the workstation derives
     * from the key that claimed the pairing.
     */
    fun save(pairing: PairingPayload, credential: String) {
        val publicKey = Base64.getDecoder().decode(DeviceIdentity.publicIdentity())
        val deviceId = MessageDigest.getInstance("SHA-256").digest(publicKey).joinToString("") { "%02x".format(it) }
        records.edit().putString(key, ConnectionRecordCodec.encode(pairing, deviceId)).apply()
        credentials.edit().putString(key, credential).apply()
    }

    /**
     * Null when nothing is stored, or only one of the two parts, or a record that does not decode.
     */
    fun read(): StoredConnection? {
        val record = records.getString(key, null) ?: return null
        val credential = credentials.getString(key, null) ?: return null
        return ConnectionRecordCodec.decode(record, credential)
    }

    fun clear() {
        records.edit().remove(key).apply()
        credentials.edit().remove(key).apply()
    }

    private companion object {
        const val key = "connection"
    }
}
