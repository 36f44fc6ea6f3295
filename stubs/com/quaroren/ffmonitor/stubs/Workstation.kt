package com.quaroren.ffmonitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for FF Monitor on the Windows workstation, which cannot be had here: the part of its
 * mobile API that the phone app calls, written from the app's callers. It serves HTTPS on
 * 127.0.0.1 with a self-signed certificate that the JDK's keytool makes at its start, and offers
 * one pairing, printed as a link. The pairing is claimed once, with its id and token, before it
 * expires; the credential goes back only to the key that claimed it, encrypted to that key. The
 * /mobile/v1 calls answer only the paired phone, and read and write the tasks in the given JSON
 * file at each call, so that edits to the file show.
 */
class Workstation(private val tasksFile: File, port: Int = 0) {
    private val pairingId = UUID.randomUUID().toString()
    private val token = UUID.randomUUID().toString().replace("-", "")
    private val credential = UUID.randomUUID().toString().replace("-", "")
    private val expiresAt = Instant.now().plus(Duration.ofHours(1))
    private var claimedKey: String? = null
    private var deviceId: String? = null
    private val server: HttpsServer
    val pairingLink: String

    init {
        val password = UUID.randomUUID().toString()
        val store = File.createTempFile("workstation", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "workstation",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=FF Monitor workstation",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", password, "-keypass", password,
        ).redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password.toCharArray()) }.keyManagers
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
        val fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("workstation").encoded)).uppercase()
        // Written by hand: org.json would escape the endpoint's slashes, which the app's decoder keeps.
        val payload = """{"version":1,"pairingId":"$pairingId","token":"$token","endpoint":"https://127.0.0.1:${server.address.port}",""" +
            """"fingerprintSha256":"$fingerprint","expiresAt":"$expiresAt"}"""
        pairingLink = Base64.getUrlEncoder().encodeToString(payload.toByteArray())
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) = synchronized(this) {
        val (status, body) = try {
            answer(exchange)
        } catch (exception: Exception) {
            400 to "FF Monitor could not read the request: ${exception.message}"
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        if (path.startsWith("/mobile/pairing/") && method == "POST") {
            return pairing(path.removePrefix("/mobile/pairing/"), JSONObject(exchange.requestBody.reader().readText()))
        }
        val headers = exchange.requestHeaders
        if (deviceId == null || headers.getFirst("X-FF-Device-Id") != deviceId || headers.getFirst("X-FF-Device-Credential") != credential) {
            return 401 to "This phone is not paired with FF Monitor."
        }
        if (!path.startsWith("/mobile/v1/jobs")) return 404 to "FF Monitor has no such call."
        val parts = path.removePrefix("/mobile/v1/jobs").split("/").filter { it.isNotEmpty() }
        val tasks = JSONArray(tasksFile.readText())
        val id = parts.firstOrNull() ?: return if (method == "GET") 200 to tasks.toString() else 405 to "FF Monitor has no such call."
        val index = (0 until tasks.length()).firstOrNull { tasks.getJSONObject(it).getString("id") == id }
            ?: return 404 to "The monitored task $id is no longer on the workstation."
        val task = tasks.getJSONObject(index)
        when ("$method ${parts.getOrNull(1).orEmpty()}") {
            "GET " -> return 200 to task.toString()
            "DELETE " -> tasks.remove(index)
            "POST refresh" -> task.put("updatedAt", Instant.now().toString())
            "POST cancel" -> task.put("status", "cancelRequested")
            else -> return 404 to "FF Monitor has no such call."
        }
        tasksFile.writeText(tasks.toString(2))
        return 200 to task.toString()
    }

    private fun pairing(call: String, request: JSONObject): Pair<Int, String> {
        if (request.optString("pairingId") != pairingId || request.optString("token") != token) {
            return 403 to "FF Monitor does not know this pairing link."
        }
        if (Instant.now() > expiresAt) return 410 to "This pairing link has expired. Show a new QR code in FF Monitor."
        val key = request.getString("publicKey")
        return when (call) {
            "claim" -> if (claimedKey != null) {
                409 to "This pairing link has already been used. Show a new QR code in FF Monitor."
            } else {
                claimedKey = key
                deviceId = hex(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key)))
                println("Workstation: paired with ${request.optString("deviceName")}.")
                200 to JSONObject().put("deviceId", deviceId).toString()
            }
            "credential" -> if (key != claimedKey) {
                403 to "This phone has not claimed the pairing."
            } else {
                val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key))))
                200 to JSONObject().put("credential", Base64.getEncoder().encodeToString(cipher.doFinal(credential.toByteArray()))).toString()
            }
            else -> 404 to "FF Monitor has no such call."
        }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Starts the stand-in alone: arguments are the tasks file and an optional port.
 */
fun main(args: Array<String>) {
    val workstation = Workstation(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
    println("FF Monitor workstation stand-in is serving ${args[0]}. Pairing link:")
    println(workstation.pairingLink)
}
