package com.quaroren.ffmonitor

/**
 * A pairing link as decodePairingPayload reads it. credential is the link's one-time pairing
 * token; a stored connection leaves it blank and keeps its own credential.
 */
data class PairingPayload(
    val version: Int,
    val pairingId: String,
    val credential: String,
    val endpoint: String,
    val fingerprintSha256: String,
    val expiresAt: String,
)
