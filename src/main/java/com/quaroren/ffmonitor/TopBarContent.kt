/*
 * Draws a centered app bar with a one-line, ellipsized title and a settings button that only sets
 * the shared settings flag to true.
 */
package com.quaroren.ffmonitor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

/**
 * The opt-in is required because CenterAlignedTopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TopBar(settingsOpen: MutableState<Boolean>) = CenterAlignedTopAppBar(
    title = { Text("FF Monitor", maxLines = 1, overflow = TextOverflow.Ellipsis) },
    actions = { IconButton({ settingsOpen.value = true }) { Icon(Icons.Rounded.Settings, "Settings") } }
)
