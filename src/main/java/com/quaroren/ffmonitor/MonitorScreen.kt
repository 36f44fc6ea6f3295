/*
 * Renders the monitored-task list as Compose UI, deriving everything from the `jobs`, `loading`
 * and `error` arguments on each composition and holding no state of its own. MonitorScreen shows
 * the header and any error, then either the empty panel or a lazy list of cards. Each MonitorCard
 * maps the status through monitorState to a label and colour, and tries parseFrameProgress on
 * currentUnit to choose one of three progress layouts. Timestamps go through formatTaskTime.
 * statusColor reuses monitorState, so the event dot always matches the badge and stripe colour.
 */
package com.quaroren.ffmonitor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Label and colour chosen by monitorState; the colour drives the card's top stripe, its badge and
 * its progress bar.
 */
private data class TaskState(val label: String, val color: Color)

/**
 * Fields hold text already passed through cleanNumber. The regex captures them in the order
 * current, end, start, so parseFrameProgress maps the groups by index.
 */
private data class FrameProgress(
    val current: String,
    val start: String,
    val end: String,
)

// Matches "frame <current> of <end> (start <start>)"
private val frameProgressPattern = Regex(
    """^frame\s+([0-9]+(?:\.[0-9]+)?)\s+of\s+([0-9]+(?:\.[0-9]+)?)\s+\(start\s+([0-9]+(?:\.[0-9]+)?)\)$""",
    RegexOption.IGNORE_CASE,
)

/**
 * Stateless: the caller owns the job list, loading flag and error text, and handles taps through
 * onOpen.
 */
@Composable
fun MonitorScreen(
    jobs: List<MonitorJob>,
    loading: Boolean,
    error: String,
    onOpen: (MonitorJob) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(FfVisualTokens.background)
            .padding(14.dp)
    ) {
        Text("Monitored Tasks", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text("SCHEDULER AND MONITORING", color = FfVisualTokens.brand, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(14.dp))

        // The error sits above the list or empty panel and hides neither.
        if (error.isNotBlank()) {
            Text("Error: $error", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
        }

        // The empty panel only replaces the list when no refresh is loading. With no jobs while one
        // loads, the list shows just the "More tasks" label.
        if (jobs.isEmpty() && !loading) {
            EmptyTasks()
            // Column is inline, so this returns from MonitorScreen itself and skips the LazyColumn
            // below.
            return
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (jobs.isNotEmpty()) {
                item { SectionLabel("Active tasks") }
            }
            // Keying by id lets Compose keep each card's position across refreshes. Ids must be
            // unique, since LazyColumn rejects duplicate keys.
            items(jobs.size, key = { jobs[it].id }) { index ->
                MonitorCard(jobs[index], onOpen)
            }
            // While loading, this label trails any cards already shown.
            if (loading) {
                item { SectionLabel("More tasks") }
            }
        }
    }
}

@Composable
private fun EmptyTasks() {
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, FfVisualTokens.border)
            .background(FfVisualTokens.panel)
            .padding(16.dp)
    ) {
        Text("No monitored tasks to show", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("Render, cache, simulation, or PDG monitors will appear here.", color = FfVisualTokens.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable private fun SectionLabel(text:String) = Text(text.uppercase(), color=FfVisualTokens.brand, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.labelSmall, modifier=Modifier.padding(bottom=2.dp))

/**
 * Builds one card. Its middle section shows a frame layout when currentUnit matches the frame
 * pattern, otherwise a waiting or status message when there is no percent, otherwise a generic
 * percent bar.
 */
@Composable private fun MonitorCard(job:MonitorJob, onOpen:(MonitorJob)->Unit) {
    val state = monitorState(job.status)
    val frameProgress = parseFrameProgress(job.currentUnit)
    // A null percent becomes 0 so that the frame layout can still draw a bar and a "0%" caption.
    val percent = job.progressPercent ?: 0
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, FfVisualTokens.border)
            .background(FfVisualTokens.panel)
            .padding(0.dp)
    ) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(state.color))
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(job.name, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(monitorKind(job), color = FfVisualTokens.muted, style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.width(10.dp)); StatusBadge(state.label, state.color)
            }
            Spacer(Modifier.height(12.dp))
            if (frameProgress != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Start frame: ${frameProgress.start}", style = MaterialTheme.typography.bodySmall)
                    Text("End frame: ${frameProgress.end}", style = MaterialTheme.typography.bodySmall)
                }
                Text("Current frame: ${frameProgress.current}", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                // Percent is clamped only for the bar. For example, 150 gives 1.5, which is
                // clamped to 1, yet the caption below still reads "150%"; a negative value draws
                // an empty bar.
                LinearProgressIndicator(
                    progress = { (percent / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = state.color,
                    trackColor = Color(0xFF444444),
                )
                Spacer(Modifier.height(5.dp))
                Text("$percent%", color = FfVisualTokens.muted, style = MaterialTheme.typography.labelSmall)
            } else if (job.progressPercent == null) {
                // Same active set that monitorState labels RUNNING. These statuses get an empty
                // bar instead of a final message.
                if (job.status.lowercase() in listOf("queued", "starting", "running", "registered")) {
                    Text("Waiting for Houdini's first measured progress update.", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(progress = { 0f }, modifier = Modifier.fillMaxWidth().height(5.dp), color = state.color, trackColor = Color(0xFF444444))
                } else {
                    // Reached for completed, failed, cancelled, stalled and unknown statuses that
                    // carry no percent and no frame text.
                    Text(stateMessage(job.status), color = FfVisualTokens.muted, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Shows the raw currentUnit text when present, otherwise falls back to the
                // percent.
                Text(job.currentUnit ?: "$percent%", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(progress = { (percent / 100f).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(5.dp), color = state.color, trackColor = Color(0xFF444444))
                Spacer(Modifier.height(5.dp))
                Text("$percent%", color = FfVisualTokens.muted, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(10.dp))
            MetadataLine("Target", job.nodePath)
            MetadataLine("Updated", formatTaskTime(job.updatedAt))
            // Output is shown only for a non-blank path, while Target and Updated always appear.
            if (!job.outputPath.isNullOrBlank()) MetadataLine("Output", job.outputPath)
            Spacer(Modifier.height(12.dp))
            Text("RECENT EVENTS", color=FfVisualTokens.muted, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(5.dp))
            // Only one event is drawn, built from the current status and updatedAt.
            EventLine(job.status, job.updatedAt)
            TextButton(onClick={onOpen(job)}) { Text("Open in Render Manager") }
        }
    }
}

/**
 * Returns null for null input or any text that doesn't match the whole pattern, ignoring case. For
 * example, "Frame 12 of 240.0 (start 1)" gives current "12", end "240" and start "1".
 */
private fun parseFrameProgress(value: String?): FrameProgress? {
    val match = frameProgressPattern.matchEntire(value ?: return null) ?: return null
    return FrameProgress(
        current = cleanNumber(match.groupValues[1]),
        start = cleanNumber(match.groupValues[3]),
        end = cleanNumber(match.groupValues[2]),
    )
}

/**
 * Strips a zero fraction, so "240.0" becomes "240" while "12.5" is kept as written. The regex
 * already limits input to digits and an optional fraction, so the fallback to the raw value
 * applies only if parsing fails.
 */
private fun cleanNumber(value: String): String =
    value.toDoubleOrNull()?.let { number -> if (number % 1.0 == 0.0) number.toInt().toString() else value } ?: value

/**
 * The status text gets a fixed 78dp width so that the times line up across rows.
 */
@Composable private fun EventLine(status:String, time:String) {
    val color=statusColor(status); Row(Modifier.fillMaxWidth().padding(vertical=3.dp), verticalAlignment= Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(color)); Spacer(Modifier.width(8.dp)); Text(status.uppercase(), color=color, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.labelSmall, modifier=Modifier.width(78.dp)); Text(formatTaskTime(time), color=FfVisualTokens.muted, style=MaterialTheme.typography.labelSmall)
    }
}

/**
 * Matching ignores case. Active statuses collapse to RUNNING. Cancelled and stalled keep their own
 * name in muted colour. Any other status is uppercased, cut to 18 characters and shown in warning
 * colour, so "paused" becomes "PAUSED".
 */
private fun monitorState(status: String): TaskState = when (status.lowercase()) {
    "registered", "queued", "starting", "running" -> TaskState("RUNNING", FfVisualTokens.primary)
    "completed" -> TaskState("COMPLETED", FfVisualTokens.success)
    "failed" -> TaskState("FAILED", FfVisualTokens.error)
    "cancelled", "stalled" -> TaskState(status.uppercase(), FfVisualTokens.muted)
    else -> TaskState(status.uppercase().take(18), FfVisualTokens.warning)
}

/**
 * The first match wins, so frame text makes a job a render monitor even when it also has an output
 * path.
 */
private fun monitorKind(job: MonitorJob): String = when {
    job.currentUnit?.contains("frame", ignoreCase = true) == true -> "Render monitor"
    !job.outputPath.isNullOrBlank() -> "Cache or render monitor"
    else -> "Houdini monitor"
}

@Composable
fun StatusBadge(label:String,color:Color) {
    Text(label,color=color,fontWeight=FontWeight.Bold,style=MaterialTheme.typography.labelSmall,modifier=Modifier.border(1.dp,color).padding(horizontal=8.dp,vertical=4.dp))
}

/**
 * The label column is fixed at 68dp. The value takes the remaining width and is cut with an
 * ellipsis after two lines.
 */
@Composable fun MetadataLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(top=3.dp)) {
        Text("$label:",color=FfVisualTokens.muted,style=MaterialTheme.typography.labelSmall,modifier=Modifier.width(68.dp))
        Text(value,style=MaterialTheme.typography.labelSmall,maxLines=2,overflow=TextOverflow.Ellipsis,modifier=Modifier.weight(1f))
    }
}

fun statusColor(status:String): Color = monitorState(status).color
/**
 * Statuses without a specific message, such as "stalled", fall through to the generic line, which
 * keeps the status's original casing.
 */
private fun stateMessage(status: String): String = when (status.lowercase()) {
    "completed" -> "Houdini reported the monitored task completed."
    "failed" -> "Houdini reported the monitored task failed."
    "cancelled" -> "The monitored task was cancelled."
    else -> "Latest event: $status."
}
/**
 * Instant.parse accepts ISO-8601 instants. The result is shown in the device's time zone as an
 * abbreviated month, the day and 24-hour time. If parsing fails, the raw text is returned
 * unchanged, or "Not available" when it is blank.
 */
private fun formatTaskTime(raw: String): String = runCatching {
    Instant.parse(raw)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))
}.getOrDefault(raw.ifBlank { "Not available" })
