/*
 * Checks PeasApi's parsing and request rules against a mock server. Numbers may arrive as strings,
 * and zone-less times are read as UTC. Placeholder people are hidden. Errors carry the server's
 * text or the status. A day's query spans local midnight to the next local midnight, even across a
 * clock change.
 */
package com.renrarex.peas

import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeasApiTest {
    private var reply = json("{}")
    private val server = TestServer { reply }
    private val api = PeasApi(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.shutdown()

    @Test
    fun readsNumbersSentAsStringsAndTimesAsUtc() = runBlocking {
        reply = json("""{"recordings": [
            {"id": 5, "recorded_at": "2026-03-01 12:30:00", "duration_seconds": "12.5",
             "speakers": [{"speaker_id": 3, "label": "SPEAKER_00", "person_id": null, "confidence": "80.5", "manually_assigned": true}],
             "diarization_data": [{"speaker": "SPEAKER_00", "text": "hey", "start": "1.5", "end": null}]},
            {"id": 4, "recorded_at": "yesterday", "duration_seconds": "n/a"}]}""")
        // The malformed recording, second in the reply, is the first element returned.
        val (bad, good) = api.latestRecordings()
        // An unreadable time or duration becomes 0 instead of failing the whole list.
        assertEquals(0L, bad.recordedAtMillis)
        assertEquals(0.0, bad.durationSeconds, 0.0)
        assertEquals(Instant.parse("2026-03-01T12:30:00Z").toEpochMilli(), good.recordedAtMillis)
        assertEquals(12.5, good.durationSeconds, 0.0)
        // Numeric strings become doubles, and a null person gives a null id and name.
        assertEquals(Speaker(3, "SPEAKER_00", null, null, 80.5, true), good.speakers.single())
        // A null end stays null and is not defaulted.
        assertEquals(Turn("SPEAKER_00", "hey", 1.5, null), good.turns.single())
    }

    @Test
    fun peopleHidesPlaceholdersAndSortsByName() = runBlocking {
        reply = json("""{"persons": [{"id": 1, "name": "bob"}, {"id": 2, "name": "+49123"}, {"id": 3, "name": "SPEAKER_3"},
            {"id": 4, "name": "Alice", "is_owner": 1, "speaker_count": 2}, {"id": 5, "name": ""}, {"id": 6, "name": "speaker07"}]}""")
        // Names that look like a phone number, a speaker label in either form, or empty are
        // dropped; the rest come back sorted by name. A missing is_owner or speaker_count defaults
        // to false or 0, and is_owner 1 reads as true.
        assertEquals(listOf(Person(4, "Alice", true, 2), Person(1, "bob", false, 0)), api.people())
    }

    @Test
    fun errorsCarryTheServersTextOrTheStatus() {
        reply = json("""{"error": "Database down"}""", 500)
        // The server's status and error text are both carried on the exception.
        val e = assertThrows(PeasException::class.java) { runBlocking { api.latestRecordings() } }
        assertEquals(500 to "Database down", e.code to e.message)
        // A body that is not JSON gives the generic "Server returned 404".
        reply = json("not json", 404)
        assertEquals("Server returned 404", assertThrows(PeasException::class.java) { runBlocking { api.people() } }.message)
        reply = json("""{"error": "No such speaker"}""", 404)
        assertEquals("No such speaker", assertThrows(PeasException::class.java) { runBlocking { api.assignSpeaker(9, 1) } }.message)
    }

    @Test
    fun aDayRunsFromLocalMidnightToTheNext() = runBlocking {
        val zone = TimeZone.getDefault()
        // The default zone is swapped for this test and restored in finally, so other tests keep
        // theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            reply = json("""{"recordings": []}""")
            // 29 March 2026 is 23 hours long in Berlin.
            api.recordingsForDay(Date.from(Instant.parse("2026-03-29T13:00:00Z")))
            val url = server.requests.single().requestUrl!!
            // Local midnight is UTC+1 before the change and UTC+2 after it, so the window is 23 h;
            // adding 24 h to the start would overshoot by one hour.
            assertEquals("2026-03-28T23:00:00Z", url.queryParameter("startTime"))
            assertEquals("2026-03-29T22:00:00Z", url.queryParameter("endTime"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
