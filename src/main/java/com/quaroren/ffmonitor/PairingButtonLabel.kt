/*
 * Supplies button row content whose text switches to an in-progress label while the shared flag is
 * true.
 */
package com.quaroren.ffmonitor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

fun PairingButtonLabel(pairingInProgress: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (pairingInProgress.value) "Pairing…" else "Pair phone")
}
