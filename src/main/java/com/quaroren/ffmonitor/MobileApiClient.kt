/*
 * Fetches and controls desktop monitor jobs for a paired device. Each public call goes through
 * request, which targets the pairing endpoint plus a /mobile/v1 path, passes the connection to
 * PairingApi.configurePinned, adds identifying headers and lets readResponse return the body. Only
 * listJobs parses that body; the other calls return it raw.
 */
package com.quaroren.ffmonitor

import java.io.BufferedReader
import java.net.URL
import java.time.Instant
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

class MobileApiClient(
    private val pairing: PairingPayload,
    private val deviceId: String,
    private val credential: String
) {
    /**
     * Parses the whole body as one JSON array and maps elements in order, so one malformed element
     * throws and no list is returned.
     */
    fun listJobs(): List<MonitorJob> {
        val array = JSONArray(request("GET", "/mobile/v1/jobs"))
        return List(array.length()) { index ->
            array.getJSONObject(index).toMonitorJob()
        }
    }

    fun readJob(jobId: String): String =
        request("GET", "/mobile/v1/jobs/$jobId")

    fun refresh(jobId: String): String =
        request("POST", "/mobile/v1/jobs/$jobId/refresh")

    fun cancel(jobId: String): String =
        request("POST", "/mobile/v1/jobs/$jobId/cancel")

    fun delete(jobId: String): String =
        request("DELETE", "/mobile/v1/jobs/$jobId")

    /**
     * Every header must be set here, before readResponse reads responseCode, because that read
     * connects and a later setRequestProperty would throw.
     */
    private fun request(method: String, path: String): String {
        val connection = URL(pairing.endpoint + path)
            .openConnection() as HttpsURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        PairingApi.configurePinned(connection, pairing.fingerprintSha256)
        connection.setRequestProperty("X-FF-Device-Id", deviceId)
        connection.setRequestProperty("X-FF-Device-Credential", credential)
        // The nonce is a random UUID with its dashes removed, 32 hex characters, new for every
        // request.
        connection.setRequestProperty("X-FF-Nonce", UUID.randomUUID().toString().replace("-", ""))
        // Instant.toString gives an ISO-8601 time in UTC ending in Z.
        connection.setRequestProperty("X-FF-Timestamp", Instant.now().toString())
        return readResponse(connection, "Desktop monitor")
    }

    /**
     * A missing required field throws JSONException. Blank or null optional strings and a missing or
     * null progressPercent become null.
     */
    private fun JSONObject.toMonitorJob() = MonitorJob(
        getString("id"), getString("jobName"), getString("nodePath"),
        optString("outputPath").takeIf { it.isNotBlank() && !isNull("outputPath") },
        getString("status"), optString("currentUnit").takeIf { it.isNotBlank() && !isNull("currentUnit") },
        if (has("progressPercent") && !isNull("progressPercent")) getInt("progressPercent") else null,
        getString("updatedAt")
    )

    internal companion object {
        /**
         * Opens the connection and reads its body. A non-2xx status throws with that body, or with
         * "<caller> request failed (<status>)." when the body is blank or absent.
         */
        fun readResponse(connection: HttpsURLConnection, caller: String): String {
            val status = connection.responseCode
            // Reading responseCode performs the connection, and any code outside 200..299,
            // redirects included, is read from errorStream.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null when there is no body, so a null stream becomes an empty
            // string.
            val response = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            if (status !in 200..299) {
                throw IllegalStateException(response.ifBlank { "$caller request failed ($status)." })
            }
            return response
        }
    }
}
