/*
 * Holds the app's fixed Compose colour palette as opaque 0xAARRGGBB values. brand and primary
 * share the same value.
 */
package com.quaroren.ffmonitor

import androidx.compose.ui.graphics.Color

object FfVisualTokens {
    val brand = Color(0xFFE55B62)
    val primary = Color(0xFFE55B62)
    val primaryBright = Color(0xFFFF656B)
    val background = Color(0xFF2D2D2D)
    val surface = Color(0xFF303030)
    val surfaceVariant = Color(0xFF3F3F3F)
    val panel = Color(0xFF262626)
    val border = Color(0xFF4A4A4A)
    val console = Color(0xFF080808)
    val muted = Color(0xFFAAAAAA)
    val success = Color(0xFF8FD49A)
    val warning = Color(0xFFE0B96A)
    val error = Color(0xFFFF8088)
}
