package com.quaroren.ffmonitor

import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import org.json.JSONObject

/**
 * The workstation's pairing calls. Each sends the pairing's id and token and this phone's public
 * identity; any non-2xx status throws IllegalStateException with the server's body.
 */
class PairingApi(private val pairing: PairingPayload) {
    fun claim(deviceName: String) {
        request("/mobile/pairing/claim", JSONObject().put("deviceName", deviceName))
    }

    /**
     * Valid only after claim. The workstation encrypts the credential to the claiming key, so only
     * this phone's DeviceIdentity can read it.
     */
    fun collectCredential(): String =
        DeviceIdentity.decrypt(JSONObject(request("/mobile/pairing/credential", JSONObject())).getString("credential"))

    private fun request(path: String, body: JSONObject): String {
        body.put("pairingId", pairing.pairingId)
            .put("token", pairing.credential)
            .put("publicKey", DeviceIdentity.publicIdentity())
        val connection = URL(pairing.endpoint + path).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        configurePinned(connection, pairing.fingerprintSha256)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return MobileApiClient.readResponse(connection, "Pairing")
    }

    companion object {
        /**
         * Trusts only a server certificate whose SHA-256 equals the fingerprint, in either case.
         * The certificate is self-signed, so the pin replaces the chain and host name checks.
         */
        fun configurePinned(connection: HttpsURLConnection, fingerprintSha256: String) {
            val pinned = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                    throw CertificateException("Client certificates are not accepted.")

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    val digest = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                    if (!digest.joinToString("") { "%02X".format(it) }.equals(fingerprintSha256, ignoreCase = true)) {
                        throw CertificateException("The workstation's certificate does not match the paired fingerprint.")
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinned), null) }.socketFactory
            connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
    }
}
