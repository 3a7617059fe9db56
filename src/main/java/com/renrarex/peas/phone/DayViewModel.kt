/*
 * Holds the state for a day-by-day view of recordings, as read-only flows of recordings, recording
 * days, people, the selected day, a loading flag and an error message. Each is filled by PeasApi
 * calls launched in viewModelScope. start loads the latest day once, and refresh reloads the
 * selected day or the latest one. Either way it then fetches the day list and people. loadLatest
 * finds the newest recording and hands its date to loadDay, which sets the selected day and
 * fetches that day's recordings.
 */
package com.renrarex.peas.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrarex.peas.PeasApi
import com.renrarex.peas.Person
import com.renrarex.peas.Recording
import com.renrarex.peas.RecordingDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shows the recordings of the most recent recording day by default and lets
 * the user switch to any other day.
 */
class DayViewModel(app: Application) : AndroidViewModel(app) {

    private val api = PeasApi(app)

    private val _recordings = MutableStateFlow<List<Recording>>(emptyList())
    val recordings: StateFlow<List<Recording>> = _recordings.asStateFlow()

    private val _days = MutableStateFlow<List<RecordingDay>>(emptyList())
    val days: StateFlow<List<RecordingDay>> = _days.asStateFlow()

    private val _people = MutableStateFlow<List<Person>>(emptyList())
    val people: StateFlow<List<Person>> = _people.asStateFlow()

    /** Currently-viewed day, normalised to local midnight. Null → load the latest day. */
    private val _selectedDay = MutableStateFlow<Date?>(null)
    val selectedDay: StateFlow<Date?> = _selectedDay.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() { _error.value = null }

    fun start() {
        // Skips when recordings are already shown or a load is running, so repeated calls start no
        // second fetch; if the latest day had no recordings, the list stays empty and each call
        // loads again.
        if (_recordings.value.isNotEmpty() || _loading.value) return
        viewModelScope.launch {
            loadLatest()
            // Day list + people are fetched afterwards; failures are ignored.
            kotlin.runCatching { _days.value = api.recordingDays() }
            kotlin.runCatching { _people.value = api.people() }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // If we have a selected day, refresh that. Otherwise re-load latest.
            val sel = _selectedDay.value
            if (sel == null) loadLatest() else loadDay(sel)
            kotlin.runCatching { _days.value = api.recordingDays() }
            kotlin.runCatching { _people.value = api.people() }
        }
    }

    fun pickDay(day: Date) {
        viewModelScope.launch { loadDay(day) }
    }

    /** Load whichever day has the most-recent recording. */
    private suspend fun loadLatest() {
        _loading.value = true
        try {
            val latest = api.latestRecordings(limit = 1).lastOrNull()
            if (latest != null) {
                // loadDay sets loading true again and clears it in its own finally, and the outer
                // finally clears it once more.
                _loading.value = false
                // loadDay catches its own failures, so the catch below only sees failures of
                // latestRecordings.
                loadDay(latest.date)
            } else {
                // With no recordings at all, selectedDay stays null, so the next refresh asks for
                // the latest day again.
                _recordings.value = emptyList()
                _error.value = null
            }
        } catch (e: Exception) {
            _error.value = e.message ?: "Couldn't load"
        } finally {
            _loading.value = false
        }
    }

    private suspend fun loadDay(day: Date) {
        _loading.value = true
        // The day is selected before the fetch, so a failed fetch still switches the selection and
        // refresh retries that day; the API receives the raw date, not the normalised one.
        _selectedDay.value = startOfDay(day)
        try {
            _recordings.value = api.recordingsForDay(day)
            _error.value = null
        } catch (e: Exception) {
            _error.value = e.message ?: "Couldn't load"
        } finally {
            _loading.value = false
        }
    }

    fun assign(
        speakerId: Int,
        personId: Int? = null,
        newName: String? = null,
        onDone: (Int) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val resolved = api.assignSpeaker(speakerId, personId = personId, newName = newName)
                // refresh launches its own coroutine, so onDone runs without waiting for the
                // reload to finish.
                refresh()
                onDone(resolved)
            } catch (e: Exception) {
                _error.value = e.message ?: "Couldn't save that name"
            }
        }
    }

    companion object {
        /** Local midnight, normalised. */
        fun startOfDay(d: Date): Date {
            // Uses the default time zone; for example, 14:37:05.123 becomes 00:00:00.000 on the
            // same date.
            val cal = Calendar.getInstance()
            cal.time = d
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.time
        }

        /** "Today" / "Yesterday" / "EEE d MMM" label for a day. */
        fun dayTitle(d: Date): String {
            val today = startOfDay(Date())
            val yesterday = run {
                val c = Calendar.getInstance()
                c.time = Date()
                // add rolls over month and year boundaries, so on the first of January this gives
                // the last day of the previous year.
                c.add(Calendar.DAY_OF_YEAR, -1)
                startOfDay(c.time)
            }
            val target = startOfDay(d)
            // Date equality compares milliseconds, so it only matches because both sides are
            // normalised to midnight; a time at 23:59 yesterday still yields "Yesterday".
            return when (target) {
                today -> "Today"
                yesterday -> "Yesterday"
                else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(d)
            }
        }
    }
}
