/*
 * Lists the recording days in a bottom sheet, one row per day with its clip count and minutes.
 * Each day string is parsed to a Date in the device zone, and that Date is both what onPick
 * receives and what is compared with selected to decide the bold, primary-coloured row. Days whose
 * string does not parse never appear.
 */
package com.renrarex.peas.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrarex.peas.RecordingDay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The server's recording days; a tap picks that day's local midnight. */
@Composable
fun CalendarSheet(
    days: List<RecordingDay>,
    selected: Date?,
    onPick: (Date) -> Unit,
    onDismiss: () -> Unit,
) {
    // "yyyy-MM-dd" in the device's zone, as the request sent tzOffset.
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // A day that fails to parse is dropped instead of failing the sheet; each survivor keeps its
    // RecordingDay beside the parsed Date for the count text.
    val dated = days.mapNotNull { d -> runCatching { fmt.parse(d.day) }.getOrNull()?.let { it to d } }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // Keys must be unique in a LazyColumn, so the day strings must not repeat within days.
            items(dated, key = { it.second.day }) { (date, d) ->
                val isSelected = date == selected
                Row(
                    Modifier.fillMaxWidth().clickable { onPick(date) }.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        DayViewModel.dayTitle(date),
                        Modifier.weight(1f),
                        color = if (isSelected) MaterialTheme.colorScheme.primary else Color.White,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    )
                    // Only a count of exactly 1 reads "clip"; zero or more read "clips". Minutes
                    // are seconds divided by 60.
                    Text(
                        "${d.clips} clip${if (d.clips == 1) "" else "s"} · ${d.seconds / 60} min",
                        color = Color(0xFF8A8A8E), fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
