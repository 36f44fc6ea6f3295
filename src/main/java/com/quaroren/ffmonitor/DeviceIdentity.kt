/*
 * Keeps one RSA key pair in the Android Keystore under a fixed alias. publicIdentity creates the
 * pair on its first call and returns the public key as Base64. decrypt uses the private key to
 * open Base64 OAEP envelopes, so publicIdentity must run first; decrypt never creates the key.
 */
package com.quaroren.ffmonitor

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher

internal object DeviceIdentity {
    private const val alias = "ff-monitor-pairing-rsa-v2"

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun publicIdentity(): String {
        if (!keyStore().containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA1)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setKeySize(2048).build(),
                )
                generateKeyPair()
            }
        }
        return Base64.getEncoder().encodeToString(keyStore().getCertificate(alias).publicKey.encoded)
    }

    fun decrypt(envelope: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keyStore().getKey(alias, null))
        return cipher.doFinal(Base64.getDecoder().decode(envelope)).toString(Charsets.UTF_8)
    }
}
