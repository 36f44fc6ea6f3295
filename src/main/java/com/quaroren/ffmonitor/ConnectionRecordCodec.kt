/*
 * Turns a pairing and a device id into a six-field record joined by newlines, and parses such a
 * record back. The credential is kept out of the record and is supplied again on decode.
 */
package com.quaroren.ffmonitor

internal object ConnectionRecordCodec {
    fun encode(pairing: PairingPayload, deviceId: String): String =
        listOf(
            pairing.version.toString(),
            pairing.pairingId,
            pairing.endpoint,
            pairing.fingerprintSha256,
            pairing.expiresAt,
            deviceId,
        ).joinToString("\n")

    /**
     * Any parse error, such as a non-numeric version field, is caught and yields null instead of
     * throwing.
     */
    fun decode(record: String, credential: String): StoredConnection? = try {
        val fields = record.split("\n")
        // A field that contains a newline changes the count from six, so such a record decodes to
        // null.
        if (fields.size == 6) {
            // The record never holds the credential; it is passed in separately.
            StoredConnection(
                pairing = PairingPayload(
                    version = fields[0].toInt(),
                    pairingId = fields[1],
                    credential = "",
                    endpoint = fields[2],
                    fingerprintSha256 = fields[3],
                    expiresAt = fields[4],
                ),
                deviceId = fields[5],
                credential = credential,
            )
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }
}
