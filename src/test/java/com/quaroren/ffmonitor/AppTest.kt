package com.quaroren.ffmonitor

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.quaroren.ffmonitor.stubs.AndroidHost
import com.quaroren.ffmonitor.stubs.AndroidKeyStoreStandIn
import com.quaroren.ffmonitor.stubs.Workstation
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The jobs through MainActivity and the service, against the workstation stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tasks = File.createTempFile("tasks", ".json").apply { deleteOnExit() }
    private lateinit var workstation: Workstation
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startWorkstation() {
        AndroidKeyStoreStandIn.install()
        File("stubs/tasks.json").copyTo(tasks, overwrite = true)
        workstation = Workstation(tasks)
    }

    @After
    fun stopWorkstation() {
        activities.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // Compose's main dispatcher stalls for good if Robolectric drops a runnable that it posted.
        shadowOf(Looper.getMainLooper()).idle()
        workstation.stop()
        System.clearProperty("ffmonitor.qr")
    }

    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it; AndroidHost.waitFor("FF Monitor") }

    private fun pair() {
        val status = mutableStateOf("")
        runBlocking { runPairing(app, decodePairingPayload(workstation.pairingLink)!!, {}, mutableStateOf("Test phone"), status, mutableStateOf(true)) }
        assertEquals("Phone paired.", status.value)
    }

    private fun assertServiceStarted() =
        assertEquals(MonitorNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    @Test
    fun settingsOpensAndBackClosesIt() {
        launch()
        AndroidHost.waitFor("Connect this phone")
        AndroidHost.click("Settings")
        AndroidHost.waitFor("Pair phone")
        AndroidHost.click("Back")
        AndroidHost.waitFor("Connect this phone")
    }

    @Test
    fun scannedLinkPairsAndShowsTheTasks() {
        launch()
        AndroidHost.click("Connect")
        AndroidHost.click("Scan pairing QR code")
        AndroidHost.waitFor("QR scan cancelled.")
        System.setProperty("ffmonitor.qr", workstation.pairingLink)
        AndroidHost.click("Scan pairing QR code")
        AndroidHost.waitFor("Pairing link scanned.")
        assertTrue(workstation.pairingLink in AndroidHost.texts())
        AndroidHost.click("Pair phone")
        AndroidHost.waitFor("Beauty render")
        assertServiceStarted()
    }

    @Test
    fun invalidAndRefusedLinksShowTheirMessage() {
        launch()
        AndroidHost.click("Settings")
        AndroidHost.type("Pairing link", "not a pairing link")
        AndroidHost.click("Pair phone")
        AndroidHost.waitFor("That is not a valid FF Monitor pairing QR payload.")
        val wrongToken = String(Base64.getUrlDecoder().decode(workstation.pairingLink)).replace(Regex("\"token\":\"\\w+\""), "\"token\":\"0123456789abcdef\"")
        AndroidHost.type("Pairing link", Base64.getUrlEncoder().encodeToString(wrongToken.toByteArray()))
        AndroidHost.click("Pair phone")
        AndroidHost.waitFor("FF Monitor does not know this pairing link.")
        assertNull(PairedConnectionStore(app).read())
    }

    @Test
    fun storedPairingResumesAndUnpairForgetsIt() {
        pair()
        launch()
        AndroidHost.waitFor("Beauty render")
        assertServiceStarted()
        AndroidHost.click("Settings")
        AndroidHost.click("Unpair")
        AndroidHost.waitFor("Connect this phone")
        assertNull(PairedConnectionStore(app).read())
    }

    @Test
    fun tasksShowOpenAndDelete() {
        pair()
        launch()
        AndroidHost.waitFor("Pyro cache")
        val cards = listOf("Start frame: 1", "End frame: 240", "Current frame: 12", "5%", "COMPLETED", "Houdini reported the monitored task completed.", "Waiting for Houdini's first measured progress update.")
        assertEquals(emptyList<String>(), cards - AndroidHost.texts().toSet())
        assertFalse(AndroidHost.texts().any { "null" in it })
        AndroidHost.click("Open in Render Manager", 1)
        AndroidHost.waitFor("Delete")
        AndroidHost.click("Close")
        AndroidHost.waitUntil("the detail to close") { "Close" !in AndroidHost.texts() }

        val original = tasks.readText()
        tasks.writeText(JSONArray(original).apply { remove(1) }.toString())
        AndroidHost.click("Open in Render Manager", 1)
        AndroidHost.click("Delete")
        AndroidHost.waitFor("Error: The monitored task cache-pyro is no longer on the workstation.")
        assertEquals(2, AndroidHost.texts().count { it == "Pyro cache" })
        tasks.writeText(original)
        AndroidHost.click("Delete")
        AndroidHost.waitUntil("the deleted card to go") { "Pyro cache" !in AndroidHost.texts() }
        assertFalse("cache-pyro" in tasks.readText())

        workstation.stop()
        AndroidHost.waitUntil("the error") { AndroidHost.texts().any { it.startsWith("Error: ") } }
        assertTrue("Beauty render" in AndroidHost.texts())
    }

    @Test
    fun clientReadsRefreshesCancelsAndPinsTheCertificate() {
        pair()
        val connection = PairedConnectionStore(app).read()!!
        val client = MobileApiClient(connection.pairing, connection.deviceId, connection.credential)
        assertEquals("Beauty render", JSONObject(client.readJob("render-beauty")).getString("jobName"))
        assertNotEquals("2026-12-15T09:30:00Z", JSONObject(client.refresh("render-beauty")).getString("updatedAt"))
        client.cancel("render-beauty")
        assertEquals("cancelRequested", client.listJobs().first { it.id == "render-beauty" }.status)
        val missing = assertThrows(IllegalStateException::class.java) { client.readJob("missing") }
        assertEquals("The monitored task missing is no longer on the workstation.", missing.message)
        val otherCertificate = connection.pairing.copy(fingerprintSha256 = "0".repeat(64))
        assertThrows(Exception::class.java) { MobileApiClient(otherCertificate, connection.deviceId, connection.credential).listJobs() }
    }

    @Test
    fun notificationChoicesAreKept() {
        val first = launch()
        AndroidHost.click("Settings")
        AndroidHost.waitFor("Monitor notifications")
        fun checkboxes() = AndroidHost.nodes().filter { SemanticsProperties.ToggleableState in it.config }
        checkboxes()[MonitorNotificationCategory.Completed.ordinal].config[SemanticsActions.OnClick].action!!()
        first.pause().stop().destroy()
        launch()
        AndroidHost.click("Settings")
        AndroidHost.waitFor("Monitor notifications")
        val states = checkboxes().map { it.config[SemanticsProperties.ToggleableState] }
        assertEquals(ToggleableState.Off, states[MonitorNotificationCategory.Completed.ordinal])
        assertEquals(5, states.count { it == ToggleableState.On })
    }

    @Test
    fun serviceAlertsOnceAndTheAlertOpensTheTask() {
        pair()
        NotificationPreferences(app).set(MonitorNotificationCategory.Started, false)
        val service = Robolectric.buildService(MonitorNotificationService::class.java).create().startCommand(0, 1)
        val worker = shadowOf(ShadowLooper.getAllLoopers().last { it.thread.name == "ff-monitor-poll" })
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        fun alerts() = shadowOf(notifications).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.filter { ": " in it }
        worker.idle()
        assertEquals(listOf("Pyro cache: Completed"), alerts())

        tasks.writeText(tasks.readText().replace("\"running\"", "\"completed\""))
        worker.idleFor(Duration.ofSeconds(10))
        assertEquals(listOf("Beauty render: Completed", "Pyro cache: Completed"), alerts().sorted())
        val tap = shadowOf(notifications).getNotification(MonitorNotificationPolicy.notificationId("render-beauty")).contentIntent
        notifications.cancelAll()
        worker.idleFor(Duration.ofSeconds(10))
        assertEquals(emptyList<String>(), alerts())
        service.destroy()

        launch(shadowOf(tap).savedIntent)
        AndroidHost.waitFor("Delete")
        assertEquals(2, AndroidHost.texts().count { it == "Beauty render" })
    }
}
