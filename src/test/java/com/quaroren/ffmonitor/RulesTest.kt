/*
 * Checks the pairing decoder, the stored-connection codec and the alert policy against fixed
 * cases; from each of them, null marks a rejected input.
 */
package com.quaroren.ffmonitor

import java.time.Instant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that pairing, the stored connection and the alerts rest on. */
class RulesTest {
    /**
     * The defaults make a valid link, so each case spoils one field: 32 repeats of "ab" give the
     * 64 hex digits of a SHA-256 fingerprint, and the expiry lies ten minutes ahead.
     */
    private fun link(endpoint: String = "https://127.0.0.1:8443/", fingerprint: String = "ab".repeat(32), expiresAt: Instant = Instant.now().plusSeconds(600)) =
        Base64.getUrlEncoder().encodeToString(
            """{"version":1,"pairingId":"pairing-01","token":"token-0001","endpoint":"$endpoint","fingerprintSha256":"$fingerprint","expiresAt":"$expiresAt"}""".toByteArray(),
        )

    private fun job(status: String, percent: Int? = null) = MonitorJob("job-1", "Render", "/out/karma", null, status, null, percent, "2026-12-15T09:30:00Z")

    @Test
    fun pairingLinkRules() {
        val payload = decodePairingPayload(link())!!
        // Decoding drops the endpoint's trailing slash, upper-cases the fingerprint and returns
        // the token as the credential; a past expiry, plain http or 62 hex digits give null.
        assertEquals("https://127.0.0.1:8443", payload.endpoint)
        assertEquals("AB".repeat(32), payload.fingerprintSha256)
        assertEquals("token-0001", payload.credential)
        assertNull(decodePairingPayload(link(expiresAt = Instant.now().minusSeconds(1))))
        assertNull(decodePairingPayload(link(endpoint = "http://127.0.0.1:8443")))
        assertNull(decodePairingPayload(link(fingerprint = "ab".repeat(31))))
    }

    @Test
    fun connectionRecordHasSixFieldsAndNoCredential() {
        val payload = decodePairingPayload(link())!!
        val record = ConnectionRecordCodec.encode(payload, "device-1")
        // The record leaves the credential out, so it decodes blank beside the secret the caller
        // passes in; a line break in the device id makes the record unreadable.
        assertFalse(payload.credential in record)
        assertEquals(StoredConnection(payload.copy(credential = ""), "device-1", "secret"), ConnectionRecordCodec.decode(record, "secret"))
        assertNull(ConnectionRecordCodec.decode(ConnectionRecordCodec.encode(payload, "device\n1"), "secret"))
    }

    @Test
    fun alertRules() {
        // When no status was seen before, the alert names the status. At 74% with no mark
        // reported, the 50% mark is sent, but nothing is sent once 50 is reported, nor at 24%.
        assertEquals("Render: Running", MonitorNotificationPolicy.alert(null, null, job("Running", 60))?.body)
        assertEquals("Render: 50%", MonitorNotificationPolicy.alert("running", null, job("running", 74))?.body)
        assertNull(MonitorNotificationPolicy.alert("running", 50, job("running", 74)))
        assertNull(MonitorNotificationPolicy.alert("running", null, job("running", 24)))
        assertEquals(MonitorNotificationCategory.Stalled, MonitorNotificationPolicy.alert("running", null, job("unknown"))?.category)
    }
}
