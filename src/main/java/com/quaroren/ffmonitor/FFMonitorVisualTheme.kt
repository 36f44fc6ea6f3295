package com.quaroren.ffmonitor

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Material's dark scheme in the FfVisualTokens colours.
 */
@Composable
fun FFMonitorVisualTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = FfVisualTokens.primary,
        background = FfVisualTokens.background,
        surface = FfVisualTokens.surface,
        surfaceVariant = FfVisualTokens.surfaceVariant,
        onSurfaceVariant = FfVisualTokens.muted,
        outline = FfVisualTokens.border,
        error = FfVisualTokens.error,
    ),
    content = content,
)
