package com.quaroren.ffmonitor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The button and field label texts of EmptyConnection, MonitorDetail and PairingScreen.

@Composable
internal fun emptyConnectionButtonText() = Text("Connect")

@Composable
internal fun closeButtonContent() = Text("Close")

@Composable
internal fun deleteButtonContent() = Text("Delete")

@Composable
internal fun pairingNameLabel() = Text("Device name")

@Composable
internal fun scanButtonContent() = Text("Scan pairing QR code")

@Composable
internal fun pairingLinkLabel() = Text("Pairing link")

@Composable
internal fun unpairButtonContent() = Text("Unpair")

@Composable
internal fun backButtonContent() = Text("Back")
