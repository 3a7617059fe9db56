/*
 * Renders one day's recordings as a scrolling transcript with a bottom player bar and a
 * multi-select share bar. rows flattens the recordings into hour marks, gap marks, speaker lines
 * and plain transcript blocks, each with a string key, and DayScreen hands that list to
 * DayScreenItemContent to draw each entry in a LazyColumn. Selection mode and the chosen recording
 * ids live in two MutableState holders owned by DayScreen and passed down, so item content and the
 * bars see the same state. The Player object is shared as well: TransportBar reads its position
 * and flags and calls its controls, and DayScreen installs its onFinished callback to chain clips.
 */
package com.renrarex.peas.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrarex.peas.Recording
import com.renrarex.peas.Speaker

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The day's recordings, hour by hour, as one conversation + music player.
 */
@Composable
fun DayScreen(
    recordings: List<Recording>,
    dayTitle: String,
    refreshing: Boolean,
    player: Player,
    exporting: Boolean,
    onRefresh: () -> Unit,
    onOpenCalendar: () -> Unit,
    onNameSpeaker: (Recording, Speaker) -> Unit,
    onExport: (ids: List<Int>) -> Unit,
) {
    // Held here so the scroll effect below can jump to the newest row.
    val listState = rememberLazyListState()
    val tappedLine = remember { mutableStateOf<String?>(null) }
    // Kept as MutableState objects, not only as delegates, so the same holders can be passed into
    // DayScreenItemContent; selectionMode and selected read and write through them.
    val selecting = remember { mutableStateOf(false) }
    var selectionMode by selecting
    val picked = remember { mutableStateOf(setOf<Int>()) }
    var selected by picked

    // Autoplay the next clip when the current finishes.
    LaunchedEffect(recordings) {
        // Reinstalled whenever recordings changes, so the callback looks up the next clip in the
        // current list. With continuous play on, finishing clip i starts clip i + 1 at 0.0. After
        // the last clip, or when the playing id is not in the list, nothing is started.
        player.onFinished = {
            if (player.continuous) {
                val i = recordings.indexOfFirst { it.id == player.playingId }
                if (i >= 0 && i + 1 < recordings.size) player.playOrCue(recordings[i + 1].id, 0.0, true)
            }
        }
    }

    // Scroll to the last row when the day or the clip count changes.
    LaunchedEffect(recordings.firstOrNull()?.id, recordings.size) {
        // Keyed on the first id and the count, so switching days or gaining or losing clips
        // re-scrolls, but a change that keeps both does not. The footer item comes after the rows,
        // so the view lands on the final row, not on the hint.
        if (recordings.isNotEmpty()) listState.scrollToItem(rows(recordings).lastIndex.coerceAtLeast(0))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(dayTitle, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Text("${recordings.size} clip${if (recordings.size == 1) "" else "s"}", color = Dim, fontSize = 11.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onOpenCalendar) { Icon(Icons.Filled.CalendarMonth, "Days") }
                },
                actions = {
                    if (selectionMode) {
                        // Leaving selection mode also clears the picked ids, so re-entering starts
                        // empty.
                        TextButton(onClick = { selectionMode = false; selected = emptySet() }) { Text("Cancel", fontSize = 13.sp) }
                    } else {
                        IconButton(onClick = { selectionMode = true }) { Icon(Icons.Filled.CheckCircle, "Select clips") }
                    }
                    IconButton(onClick = onRefresh) {
                        // While refreshing, a spinner replaces the icon; the button stays enabled
                        // and still calls onRefresh.
                        if (refreshing) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Green, strokeWidth = 2.dp)
                        else Icon(Icons.Filled.Refresh, "Refresh", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0B0B0F), titleContentColor = Color.White),
            )
        },
        bottomBar = {
            Column {
                if (selectionMode) {
                    // Select-all toggles by count: when the selected set is as large as the list
                    // it clears, otherwise it picks every id. Export filters the list by the set,
                    // so ids are sent in list order and ids no longer in the list are dropped.
                    SelectionBar(
                        recordings = recordings,
                        selected = selected,
                        exporting = exporting,
                        onSelectAll = {
                            selected = if (selected.size == recordings.size) emptySet() else recordings.map { it.id }.toSet()
                        },
                        onExport = { onExport(recordings.filter { it.id in selected }.map { it.id }) },
                    )
                }
                // Shown only while player.playingId is non-null.
                if (player.playingId != null) TransportBar(player, recordings)
            }
        },
        containerColor = Bg,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize().background(Bg),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Rows are rebuilt on each run of this block, so keys and order follow the current
            // recordings.
            val all = rows(recordings)
            val content = DayScreenItemContent(all, player, onNameSpeaker, tappedLine, selecting, picked)
            // Each row's string key lets the list keep item state and scroll position across
            // rebuilds; rows builds keys from the row kind, recording id and turn index.
            items(all.size, ItemKeyLookup({ it.key }, all), ItemContentTypeLookup(NullContentType, all)) { content(this, it) }
            // The hint is one extra item after all rows, so it is not counted in the row indices
            // used for scrolling.
            item {
                Text(
                    "Tap text to play from there",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Selection-mode bar with an all/none toggle, the count and total length of the picked clips, and
 * the share button.
 */
@Composable
private fun SelectionBar(
    recordings: List<Recording>,
    selected: Set<Int>,
    exporting: Boolean,
    onSelectAll: () -> Unit,
    onExport: () -> Unit,
) {
    // Duration is summed over listed recordings whose id is selected. Under a minute shows whole
    // seconds, otherwise whole minutes rounded down: 45.7 s gives "45s", 150 s gives "2 min".
    val totalSeconds = recordings.filter { it.id in selected }.sumOf { it.durationSeconds }
    val length = if (totalSeconds < 60) "${totalSeconds.toInt()}s" else "${(totalSeconds / 60).toInt()} min"
    Surface(color = Color(0xFF14141A)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onSelectAll) {
                // Label matches onSelectAll: "None" when the selection is as large as the list,
                // "All" otherwise.
                Text(if (selected.size == recordings.size) "None" else "All")
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (selected.isEmpty()) "Select clips" else "${selected.size} clip${if (selected.size == 1) "" else "s"}",
                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                if (selected.isNotEmpty()) Text(length, color = Dim, fontSize = 10.sp)
            }
            // Disabled with nothing selected and while an export is running, so a second tap
            // cannot start another export.
            Button(
                onClick = onExport,
                enabled = selected.isNotEmpty() && !exporting,
                colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.Black),
            ) {
                if (exporting) {
                    CircularProgressIndicator(modifier = Modifier.size(15.dp), color = Color.Black, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.IosShare, null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Share", fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Controls for the current clip: play/pause, seek slider, time and clip counter, continuous toggle
 * and close.
 */
@Composable
private fun TransportBar(player: Player, recordings: List<Recording>) {
    // Times are relative to player.anchorMs: with anchor 10000, position 25000 and duration 70000,
    // elapsed is 15000 and length 60000, shown as "0:15 / 1:00". Elapsed is floored at 0 and
    // length at 1 so the slider range is never empty or reversed.
    val elapsed = (player.positionMs - player.anchorMs).coerceAtLeast(0)
    val length = (player.durationMs - player.anchorMs).coerceAtLeast(1)
    // 1-based position of the playing clip; indexOfFirst gives -1 when it is absent, so clipNo is
    // 0 and the counter is hidden.
    val clipNo = recordings.indexOfFirst { it.id == player.playingId } + 1
    Surface(color = Color(0xFF0B0B0F)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While loading, a spinner replaces the play/pause icon, but the button still calls
            // toggle.
            IconButton(onClick = player::toggle) {
                Box(
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(Green),
                    contentAlignment = Alignment.Center,
                ) {
                    if (player.loading) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.Black, strokeWidth = 2.dp)
                    } else {
                        Icon(
                            if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            null, modifier = Modifier.size(18.dp), tint = Color.Black,
                        )
                    }
                }
            }
            // The slider works in anchor-relative ms, so the anchor is added back before seeking:
            // dragging to 15000 with anchor 10000 seeks to 25000.
            Slider(
                value = elapsed.toFloat(),
                onValueChange = { player.seekTo(it.toInt() + player.anchorMs) },
                valueRange = 0f..length.toFloat(),
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                colors = SliderDefaults.colors(thumbColor = Green, activeTrackColor = Green),
            )
            Column(horizontalAlignment = Alignment.End) {
                Text("${timeLabel(elapsed)} / ${timeLabel(length)}", color = Dim, fontSize = 10.sp)
                if (clipNo > 0) {
                    Text("clip $clipNo/${recordings.size}", color = Color(0xFF5A5A5E), fontSize = 9.sp)
                }
            }
            // Flips continuous play, which the onFinished callback set in DayScreen checks before
            // starting the next clip.
            IconButton(onClick = { player.continuous = !player.continuous }) {
                Icon(
                    if (player.continuous) Icons.Filled.Repeat else Icons.Filled.RepeatOne,
                    "Continuous play", modifier = Modifier.size(18.dp),
                    tint = if (player.continuous) Green else Dim,
                )
            }
            IconButton(onClick = player::stop) { Icon(Icons.Filled.Close, "Close player", modifier = Modifier.size(18.dp), tint = Dim) }
        }
    }
}

/**
 * A label followed by a thin rule filling the rest of the width.
 */
@Composable
internal fun MarkerLine(label: String, major: Boolean) {
    // Major marks get more top padding, larger bold text and a brighter rule than minor ones.
    Row(modifier = Modifier.fillMaxWidth().padding(top = if (major) 18.dp else 12.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = if (major) 13.sp else 11.sp, color = if (major) Dim else Color(0xFF5A5A5E), fontWeight = if (major) FontWeight.Bold else FontWeight.Normal)
        Spacer(Modifier.width(8.dp))
        Box(modifier = Modifier.weight(1f).height(1.dp).background(Color.White.copy(alpha = if (major) 0.18f else 0.08f)))
    }
}

@Composable
internal fun TurnLine(
    line: Row.Line,
    isPlaying: Boolean,
    isCurrent: Boolean,
    positionMs: Int,
    selectionMode: Boolean,
    selected: Boolean,
    onToggleSelect: () -> Unit,
    onTapSpeaker: () -> Unit,
    onNameVoice: () -> Unit,
) {
    val display = line.recording.display(line.turn.speaker)
    // Turns with no speaker label all share the colour of "?".
    val colour = colourFor(line.turn.speaker ?: "?")
    // Turn times are seconds within the recording, converted to ms. A missing start counts as 0
    // and a missing end as start + 3 s: start 12.5 with no end gives 12500 until 15500.
    val startMs = ((line.turn.start ?: 0.0) * 1000).toInt()
    val endMs = ((line.turn.end ?: ((line.turn.start ?: 0.0) + 3)) * 1000).toInt()
    // Highlighted only when this recording is current and positionMs falls in [start, end),
    // compared directly with the turn's ms offsets.
    val isActive = isCurrent && positionMs in startMs until endMs

    // The selection tint takes precedence over the playing highlight.
    val bg = when { selected -> Green.copy(alpha = 0.08f); isActive -> Green.copy(alpha = 0.10f); else -> Color.Transparent }
    // In selection mode the whole row toggles selection and the text column's speaker tap is
    // switched off, so one tap never does both.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(8.dp))
            .then(if (selectionMode) Modifier.clickable(onClick = onToggleSelect) else Modifier)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (selectionMode) {
            Icon(if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null, modifier = Modifier.size(20.dp).padding(end = 2.dp), tint = if (selected) Green else Dim)
            Spacer(Modifier.width(6.dp))
        }
        Column(modifier = Modifier.weight(1f).then(if (selectionMode) Modifier else Modifier.clickable(onClick = onTapSpeaker))) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(colour))
                Spacer(Modifier.width(6.dp))
                Text(display.name, color = colour, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // A suggested name is shown with a question mark.
                display.suggestion?.let {
                    Spacer(Modifier.width(5.dp))
                    Text("$it?", color = Dim, fontSize = 10.sp, modifier = Modifier.background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(8.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                }
                Spacer(Modifier.weight(1f))
                if (isActive) {
                    Icon(Icons.Filled.VolumeUp, null, modifier = Modifier.size(12.dp), tint = Green)
                    Spacer(Modifier.width(4.dp))
                }
                // Wall-clock time the turn was spoken, from the recording start plus the turn's
                // offset.
                Text(spokenAt(line.recording, line.turn.start), color = Color(0xFF5A5A5E), fontSize = 10.sp)
            }
            Text(line.turn.text ?: "", color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // The name-voice button appears only when isPlaying is true and selection mode is off.
        if (isPlaying && !selectionMode) {
            Spacer(Modifier.width(6.dp))
            IconButton(onClick = onNameVoice, modifier = Modifier.size(32.dp)) {
                Box(Modifier.size(28.dp).clip(CircleShape).background(colour), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.PersonSearch, "Name this voice", modifier = Modifier.size(15.dp), tint = Color.White)
                }
            }
        }
    }
}

@Composable
internal fun PlainBlock(plain: Row.Plain, onPlay: () -> Unit) {
    // Text is trimmed and a null transcript shows as empty; a tap anywhere on the block calls
    // onPlay.
    Text(
        (plain.recording.transcript ?: "").trim(),
        color = Color.White,
        fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 8.dp, vertical = 6.dp),
    )
}

private val Green = Color(0xFF22C55E)
private val Bg = Color(0xFF000000)
private val Dim = Color(0xFF8A8A8E)
/**
 * Three minutes, 180000 ms: a silence longer than this between clips in the same hour gets a gap
 * mark.
 */
private const val GAP_WORTH_MARKING_MS = 3 * 60 * 1000L

/**
 * Flattens recordings, in the given order, into display rows.
 */
private fun rows(recordings: List<Recording>): List<Row> {
    val out = mutableListOf<Row>()
    val hourFmt = SimpleDateFormat("h a", Locale.getDefault())
    val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
    // -1 never matches HOUR_OF_DAY (0 to 23), so the first recording always gets an hour mark, and
    // no gap is checked before it.
    var lastHour = -1
    var lastEnd: Long? = null
    for (rec in recordings) {
        // A new hour gets an hour mark; a long silence within the hour gets a gap mark.
        val h = Calendar.getInstance().apply { time = rec.date }.get(Calendar.HOUR_OF_DAY)
        if (h != lastHour) {
            out.add(Row.HourMark(hourFmt.format(rec.date), "hour-${rec.id}"))
            lastHour = h
        } else if (lastEnd != null && rec.recordedAtMillis - lastEnd > GAP_WORTH_MARKING_MS) {
            out.add(Row.GapMark(timeFmt.format(rec.date), "gap-${rec.id}"))
        }
        // A recording with no turns and no text adds no content row, though its hour or gap mark
        // is still added and its end still counts for the next gap.
        if (rec.turns.isEmpty()) {
            // No speaker turns: the transcript is shown as one block.
            if (rec.hasText) out.add(Row.Plain(rec, "plain-${rec.id}"))
        } else {
            // Each turn's key adds its index, so keys stay unique within a recording.
            rec.turns.forEachIndexed { i, t -> out.add(Row.Line(rec, t, "line-${rec.id}-$i")) }
        }
        // End is start plus duration; the gap test compares it with the next recording's
        // recordedAtMillis, while marks are labelled from its date.
        lastEnd = rec.recordedAtMillis + (rec.durationSeconds * 1000).toLong()
    }
    return out
}

/**
 * Minutes are not wrapped into hours: 75000 gives "1:15" and 3725000 gives "62:05".
 */
private fun timeLabel(ms: Int): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

private fun spokenAt(rec: Recording, start: Double?): String {
    // A turn at 90.0 s in a recording started at 10:00:00 AM gives "10:01:30 AM"; a null start
    // gives the recording's own start time.
    val clock = rec.recordedAtMillis + ((start ?: 0.0) * 1000).toLong()
    return SimpleDateFormat("h:mm:ss a", Locale.getDefault()).format(Date(clock))
}

private fun colourFor(label: String): Color {
    // Stable per label.
    val palette = listOf(
        Green, Color(0xFF3B82F6), Color(0xFFF59E0B),
        Color(0xFFA855F7), Color(0xFFEC4899), Color(0xFF14B8A6),
    )
    // String.hashCode depends only on the string's content, so a label maps to the same one of the
    // six colours on every run and screen.
    return palette[kotlin.math.abs(label.hashCode()) % palette.size]
}
