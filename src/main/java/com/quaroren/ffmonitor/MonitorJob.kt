/*
 * One job from the desktop monitor's job list, with null for absent optional fields.
 */
package com.quaroren.ffmonitor

data class MonitorJob(
    val id: String,
    val name: String,
    val nodePath: String,
    val outputPath: String?,
    val status: String,
    val currentUnit: String?,
    val progressPercent: Int?,
    val updatedAt: String
)
