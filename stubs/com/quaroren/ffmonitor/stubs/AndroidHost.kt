/*
 * Acts as the user under Robolectric: it collects every window's Compose views, lays them out
 * before each read, and reads texts, field values and descriptions from their merged semantics
 * trees. click and type poll the main looper in 20 ms steps, for up to 20 s, until the nth
 * matching node exists, run its action, then idle the looper once more.
 */
package com.quaroren.ffmonitor.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The person at the phone, for the start and the tests under Robolectric, the Android host here:
 * reads the texts that every window's Compose semantics tree shows, taps and types through its
 * actions, and lets the main looper run. Compose's ui-test is not to be had under Maven.
 */
@OptIn(ExperimentalComposeUiApi::class)
object AndroidHost {
    /** Every node of every window, the merged tree. */
    fun nodes(): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        val owners = global.viewRootNames.flatMap { composeViews(global.getRootView(it)) }
        // Robolectric draws no frames, and a Compose view lays out its content only when it draws.
        owners.forEach { it.measureAndLayoutForTest() }
        return owners.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    /** The texts, field values and content descriptions on the screen. */
    fun texts(): List<String> = nodes().flatMap(::textsOf)

    /** Taps the nth (from 0) node that shows the given text. */
    fun click(text: String, nth: Int = 0) = act(text, nth) { node -> node.config[SemanticsActions.OnClick].action!!() }

    /** Types into the text field whose label is the given text. */
    fun type(label: String, value: String) = act(label, 0) { node -> node.config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }

    /** Lets the main looper run (and the clock advance) until the condition holds, 20 s at the most. */
    fun waitUntil(description: String, condition: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofSeconds(20).toNanos()
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out waiting for $description; the screen shows ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    fun waitFor(text: String) = waitUntil("\"$text\"") { text in texts() }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun act(text: String, nth: Int, action: (SemanticsNode) -> Any?) {
        waitUntil("\"$text\" ($nth)") { nodes().count { text in textsOf(it) } > nth }
        action(nodes().filter { text in textsOf(it) }[nth])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
