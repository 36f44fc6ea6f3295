/*
 * Runs the app once under Robolectric: it installs the in-memory key store first and sets
 * ffmonitor.qr just before tapping the scan button. After pairing, if the task list shows, it
 * waits for events, the empty notice or an error before the last screenshot.
 */
package com.quaroren.ffmonitor.stubs

import com.quaroren.ffmonitor.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, the Android host here (the README's start command). It
 * launches MainActivity as Android would, prints the screen and writes target/start.png; then it
 * holds the pairing link in front of the scanner stand-in's camera, scans it, pairs, and prints
 * what follows (target/paired.png). The link is the system property ffmonitor.link, from a
 * workstation stand-in started alone; without it, a workstation stand-in serving a copy of
 * stubs/tasks.json starts here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val link = System.getProperty("ffmonitor.link") ?: run {
            val tasks = File.createTempFile("tasks", ".json").apply { deleteOnExit() }
            Workstation(File("stubs/tasks.json").copyTo(tasks, overwrite = true)).pairingLink
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AndroidHost.waitFor("FF Monitor")
        show("Start", activity, "start")

        AndroidHost.click("Settings")
        System.setProperty("ffmonitor.qr", link)
        AndroidHost.click("Scan pairing QR code")
        AndroidHost.waitFor("Pairing link scanned.")
        AndroidHost.click("Pair phone")
        AndroidHost.waitUntil("the pairing to end") { "Pairing…" !in AndroidHost.texts() }
        if ("Monitored Tasks" in AndroidHost.texts()) {
            AndroidHost.waitUntil("the monitored tasks") {
                AndroidHost.texts().any { it == "RECENT EVENTS" || it == "No monitored tasks to show" || it.startsWith("Error: ") }
            }
        }
        show("After pairing", activity, "paired")
    }

    private fun show(title: String, activity: MainActivity, name: String) {
        println("--- $title: the screen shows")
        AndroidHost.texts().forEach(::println)
        File("target/$name.png").also { AndroidHost.screenshot(activity, it) }.let { println("--- Screenshot: $it") }
    }
}
