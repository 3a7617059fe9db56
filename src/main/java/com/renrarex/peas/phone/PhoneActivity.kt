/*
 * Shows one day's recordings on the phone. It starts DayViewModel and collects its state flows
 * into Compose. DayScreen's callbacks are wired to refresh, day picking, speaker naming and zip
 * export. Export runs on a main-thread coroutine scope owned by the activity, which is also handed
 * to Player and cancelled in onDestroy. Which sheet or message is open lives in remembered Compose
 * state and is cleared when it closes. Errors fill the screen only when no recordings are shown;
 * otherwise they are cleared.
 */
package com.renrarex.peas.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrarex.peas.Recording
import com.renrarex.peas.Speaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PhoneActivity : ComponentActivity() {
    private val vm: DayViewModel by viewModels()
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main lets
     * export code write Compose state and call startActivity directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Player and ExportApi are rebuilt on every onCreate, while vm is returned by viewModels()
        // and survives configuration changes.
        val player = Player(this, scope)
        val api = ExportApi(this)

        // Runs on every onCreate, including recreations that get back the same view model
        // instance.
        vm.start()

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF22C55E))) {
                val recs by vm.recordings.collectAsStateWithLifecycle()
                val days by vm.days.collectAsStateWithLifecycle()
                val people by vm.people.collectAsStateWithLifecycle()
                val selectedDay by vm.selectedDay.collectAsStateWithLifecycle()
                val loading by vm.loading.collectAsStateWithLifecycle()
                val err by vm.error.collectAsStateWithLifecycle()

                // Plain remember is not saved across recreation, so an open calendar, naming sheet
                // or message is dropped on rotation.
                var showCal by remember { mutableStateOf(false) }
                var exporting by remember { mutableStateOf(false) }
                var nameTarget by remember { mutableStateOf<Pair<Recording, Speaker>?>(null) }
                var toast by remember { mutableStateOf<String?>(null) }

                Box(Modifier.fillMaxSize()) {
                    DayScreen(
                        recordings = recs,
                        dayTitle = selectedDay?.let(DayViewModel::dayTitle) ?: "Recordings",
                        refreshing = loading,
                        player = player,
                        exporting = exporting,
                        onRefresh = vm::refresh,
                        onOpenCalendar = { showCal = true },
                        onNameSpeaker = { r, s -> nameTarget = r to s },
                        onExport = { ids ->
                            if (ids.isNotEmpty() && !exporting) {
                                // Set before launching so a second tap during a running export
                                // fails the guard above; the finally block resets it whether the
                                // export succeeds or throws.
                                exporting = true
                                scope.launch {
                                    try {
                                        // With no day selected the archive title falls back to
                                        // "Conversation", while the screen title falls back to
                                        // "Recordings".
                                        val f = api.export(ids, selectedDay?.let(DayViewModel::dayTitle) ?: "Conversation")
                                        val uri = api.shareUri(f)
                                        // The read-URI grant lets the chosen app open the shared
                                        // content URI.
                                        val share = Intent(Intent.ACTION_SEND).apply {
                                            type = "application/zip"
                                            putExtra(Intent.EXTRA_STREAM, uri)
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }
                                        startActivity(Intent.createChooser(share, "Share recordings"))
                                    } catch (e: Exception) {
                                        // A thrown exception becomes a message dialog; a null
                                        // message falls back to "Export failed".
                                        toast = e.message ?: "Export failed"
                                    } finally {
                                        exporting = false
                                    }
                                }
                            }
                        },
                    )

                    // Error / empty overlay
                    if (recs.isEmpty() && !loading) {
                        // Hidden while loading, so a refresh does not flash the empty text. An
                        // error replaces "No recordings yet", and Retry appears only when there is
                        // an error.
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(err ?: "No recordings yet", color = Color.White, fontSize = 15.sp)
                            if (err != null) {
                                Spacer(Modifier.height(8.dp))
                                TextButton(onClick = vm::refresh) { Text("Retry") }
                            }
                        }
                    }

                    if (showCal) {
                        // Picking a day both selects it in the view model and closes the sheet;
                        // dismissing only closes it.
                        CalendarSheet(
                            days = days,
                            selected = selectedDay,
                            onPick = { picked -> vm.pickDay(picked); showCal = false },
                            onDismiss = { showCal = false },
                        )
                    }

                    // Both naming paths close the sheet right after calling assign, without
                    // waiting for its callback. The callback's n is the number of other clips
                    // matched: n = 0 shows "Saved", n = 1 shows "1 other clip", and n = 3 shows "3
                    // other clips".
                    nameTarget?.let { (r, sp) ->
                        NameSheet(
                            recording = r, speaker = sp, people = people,
                            onName = { pid -> vm.assign(sp.id, pid) { n ->
                                toast = if (n > 0) "Also matched this voice in $n other clip${if (n == 1) "" else "s"}" else "Saved"
                            }; nameTarget = null },
                            onNewPerson = { name -> vm.assign(sp.id, newName = name) { n ->
                                toast = if (n > 0) "Also matched this voice in $n other clip${if (n == 1) "" else "s"}" else "Saved"
                            }; nameTarget = null },
                            onDismiss = { nameTarget = null },
                        )
                    }
                    toast?.let {
                        // Tapping OK or dismissing the dialog clears toast, which removes the
                        // dialog.
                        AlertDialog(
                            onDismissRequest = { toast = null },
                            confirmButton = { TextButton(onClick = { toast = null }) { Text("OK") } },
                            title = { Text("Voice ✦") },
                            text = { Text(it) },
                        )
                    }
                    // Keyed on the error value, so clearError runs once per distinct error while
                    // recordings exist; with no recordings the error stays for the overlay above.
                    err?.let {
                        // Recordings are already shown, so the error is just cleared
                        if (recs.isNotEmpty()) LaunchedEffect(it) { vm.clearError() }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancels any export still in flight before the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }
}
