/*
 * Drives the whole PhoneActivity against a mock server and checks the screen through Compose
 * semantics. The server serves a fixed today with two clips from 09:00, a yesterday with one clip,
 * the day list and two people. Tests swap server.answer to inject errors, assignment replies or
 * export downloads. ShadowMediaPlayer and the main looper advance playback time. Each test
 * launches the activity itself, and close tears down whatever was started.
 */
package com.renrarex.peas.phone

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.renrarex.peas.TestServer
import com.renrarex.peas.json
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * 09:00 local today, so the hour mark and clip times do not depend on when the test runs.
     */
    private val nine = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
    /**
     * Local midnight minus 12 h lands inside yesterday even on a 23- or 25-hour day.
     */
    private val yesterday = Date(DayViewModel.startOfDay(Date()).time - 12 * 3600_000L)
    /**
     * The server's timestamp format: UTC with no zone marker.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Matches the startTime parameter the app sends, so yesterday's request can be recognised.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Day strings in the device zone, the form CalendarSheet parses.
     */
    private val localDay = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Mutable, so a test can change the second clip's text and see a reload pick it up.
     */
    private var plain = "Plain words here"

    /**
     * Clip 1 has two speakers with turns. The one at confidence 90 shows by name; the one at 50
     * shows as "Voice 1" with the name and "?" as a hint. Clip 2, ten minutes later, has only
     * plain text.
     */
    private fun today() = """{"recordings": [
        {"id": 1, "recorded_at": "${utc.format(nine)}", "duration_seconds": 40, "diarization_status": "completed",
         "speakers": [
           {"speaker_id": 11, "label": "SPEAKER_00", "person_id": 1, "person_name": "Alice", "confidence": 90},
           {"speaker_id": 12, "label": "SPEAKER_01", "person_id": 2, "person_name": "Bob", "confidence": 50}],
         "diarization_data": [
           {"speaker": "SPEAKER_00", "text": "Hello there", "start": 0, "end": 3},
           {"speaker": "SPEAKER_01", "text": "Hi Alice", "start": 4, "end": 6}]},
        {"id": 2, "recorded_at": "${utc.format(Date(nine.time + 600_000))}", "duration_seconds": 20,
         "transcript": "$plain", "diarization_status": "completed"}]}"""

    /**
     * A recordings request starting at yesterday's midnight gets the single older clip; any other
     * recordings request gets today; unknown paths get 404.
     */
    private fun answer(r: RecordedRequest): MockResponse = when (r.requestUrl!!.encodedPath) {
        "/api/v1/audio/recordings" ->
            if (r.requestUrl!!.queryParameter("startTime") == iso.format(DayViewModel.startOfDay(yesterday))) {
                json("""{"recordings": [{"id": 7, "recorded_at": "${utc.format(yesterday)}", "duration_seconds": 5,
                    "transcript": "From yesterday", "diarization_status": "completed"}]}""")
            } else json(today())
        "/api/v1/audio/recording-days" -> json("""{"days": [{"day": "${localDay.format(Date())}", "clips": 2, "seconds": 60},
            {"day": "${localDay.format(yesterday)}", "clips": 1, "seconds": 5}]}""")
        "/api/v1/detected-speakers/persons" -> json("""{"persons": [{"id": 1, "name": "Alice"}, {"id": 2, "name": "Bob"}]}""")
        else -> MockResponse().setResponseCode(404)
    }

    private val server = TestServer(::answer)
    private lateinit var scenario: ActivityScenario<PhoneActivity>

    @Before
    fun open() {
        // Every prepared clip reports 40 000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(40_000, 0) }
    }

    @After
    fun close() {
        // Closes the activity only if this test launched it.
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(PhoneActivity::class.java)
    }

    /**
     * Lets Compose settle before each check, and gives up after 10 s.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    private fun waitFor(text: String) = until {
        rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun millis(n: Long) {
        // Advances the main looper's clock, which moves playback and main-thread timers forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n))
    }

    @Test
    fun opensOnTheLatestDay() {
        launch()
        for (text in listOf("Today", "2 clips", "9 AM", "Alice", "Hello there", "Voice 1", "Bob?", "9:10 AM", "Plain words here")) {
            waitFor(text)
        }
        // The first recordings call asks for only the newest clip (limit 1) to decide which day to
        // open.
        assertEquals("1", server.to("/api/v1/audio/recordings").first().requestUrl!!.queryParameter("limit"))
    }

    @Test
    fun showsAnErrorAndReloadsOnRetryAndRefresh() {
        var down = true
        // Every request fails while down is true, including the first load.
        server.answer = { if (down) json("""{"error": "Server down"}""", 500) else answer(it) }
        launch()
        waitFor("Server down")
        down = false
        rule.onNodeWithText("Retry").performClick()
        waitFor("Plain words here")
        plain = "Newer words"
        // Day-list fetches are counted before Refresh so the test can confirm Refresh reloads the
        // calendar as well as the clips.
        val days = server.to("/api/v1/audio/recording-days").size
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Newer words")
        until { server.to("/api/v1/audio/recording-days").size > days }
    }

    @Test
    fun playsFromTheTappedTurnAndGoesOnToTheNextClip() {
        launch()
        waitFor("Hi Alice")
        // Tapping a turn cues its clip at that turn's start.
        rule.onNodeWithText("Hi Alice").performClick()
        waitFor("clip 1/2")
        // The bar counts from the cue: the turn starts at 4 s of a 40 s clip, so it reads 0:00 of
        // 0:36.
        waitFor("0:00 / 0:36")
        val slider = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // Clicks the first clickable node beside the progress slider to start playback.
        rule.onAllNodes(hasClickAction() and hasAnySibling(slider)).onFirst().performClick()
        // 2.5 s of looper time with 200 ms polling shows 0:02 past the cue.
        millis(2_500)
        waitFor("0:02 / 0:36")
        // Running past the 40 s end fires completion, and continuous play moves on to clip 2.
        millis(40_000)
        waitFor("clip 2/2")
    }

    @Test
    fun picksAnotherDayFromTheCalendar() {
        launch()
        waitFor("Hello there")
        rule.onNodeWithContentDescription("Days").performClick()
        waitFor("Yesterday")
        rule.onNodeWithText("Yesterday").performClick()
        waitFor("From yesterday")
        // Yesterday has one clip, so its count is singular.
        waitFor("1 clip")
    }

    @Test
    fun namesAVoiceByPersonAndByNewName() {
        launch()
        waitFor("Hi Alice")
        rule.onNodeWithText("Hi Alice").performClick()
        // From here, POSTs answer with an auto-assigned count so the confirmation appears; GETs
        // keep the normal routes.
        server.answer = { if (it.method == "POST") json("""{"auto_assigned_count": 3}""") else answer(it) }
        rule.onNodeWithContentDescription("Name this voice").performClick()
        waitFor("Who is Voice 1?")
        rule.onNodeWithText("Bob").performClick()
        waitFor("Also matched this voice in 3 other clips")
        val assign = server.to("/api/v1/detected-speakers/12/assign")
        // Speaker 12 is the second voice; picking the second listed person sends person_id 2.
        assertEquals(2, JSONObject(assign.single().body.readUtf8()).getInt("person_id"))
        rule.onNodeWithText("OK").performClick()

        server.answer = { if (it.method == "POST") json("""{"auto_assigned_count": 0}""") else answer(it) }
        rule.onNodeWithContentDescription("Name this voice").performClick()
        waitFor("Who is Voice 1?")
        // All-space text keeps Add disabled.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.onNodeWithText("Add").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement(" Carol ")
        rule.onNodeWithText("Add").assertIsEnabled().performClick()
        waitFor("Saved")
        val sent = server.to("/api/v1/detected-speakers/12/assign")
        assertEquals(2, sent.size)
        // The padded name arrives trimmed, in a second POST to the same speaker.
        assertEquals("Carol", JSONObject(sent[1].body.readUtf8()).getString("new_person_name"))
    }

    @Test
    fun sharesTheSelectedClipsAsAZip() {
        // These exact bytes must come through the download and the share unchanged.
        val zip = byteArrayOf(80, 75, 5, 6, 1, 2, 3)
        server.answer = {
            if (it.requestUrl!!.encodedPath == "/api/v1/audio/export") {
                MockResponse().setBody(okio.Buffer().write(zip)).setHeader("Content-Disposition", "attachment; filename=\"Today.zip\"")
            } else answer(it)
        }
        launch()
        waitFor("Hello there")
        rule.onNodeWithContentDescription("Select clips").performClick()
        rule.onNodeWithText("All").performClick()
        waitFor("1 min")
        rule.onNodeWithText("Share").performClick()
        until { server.to("/api/v1/audio/export").isNotEmpty() }
        val body = JSONObject(server.to("/api/v1/audio/export").single().body.readUtf8())
        // All selects both clips in list order, and the title is the day heading.
        assertEquals("[1,2]", body.getJSONArray("ids").toString())
        assertEquals("Today", body.getString("title"))

        var chooser: Intent? = null
        until {
            // Keeps the first started intent found, so later polls cannot overwrite it.
            scenario.onActivity { chooser = chooser ?: shadowOf(it).nextStartedActivity }
            chooser != null
        }
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The share goes out as a content URI, not a file path; both reads below return the cached
        // file's bytes.
        assertEquals("content://com.renrarex.peas.files/exports/Today.zip", uri.toString())
        scenario.onActivity {
            assertArrayEquals(zip, it.contentResolver.openInputStream(uri)!!.readBytes())
            assertArrayEquals(zip, File(it.cacheDir, "exports/Today.zip").readBytes())
        }
        // The receiving app must be granted read access to that URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A later failure shows the server's message on screen.
        server.answer = { json("""{"error": "Too big"}""", 500) }
        rule.onNodeWithText("Share").performClick()
        waitFor("Too big")
    }

    @Test
    fun startsNoChooserFromAClosedScreen() {
        server.answer = {
            if (it.requestUrl!!.encodedPath == "/api/v1/audio/export") {
                // Headers are delayed 500 ms so the download is still running when the activity is
                // recreated.
                MockResponse().setBody("zip").setHeadersDelay(500, TimeUnit.MILLISECONDS)
            } else answer(it)
        }
        launch()
        waitFor("Hello there")
        rule.onNodeWithContentDescription("Select clips").performClick()
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Share").performClick()
        until { server.to("/api/v1/audio/export").isNotEmpty() }
        // Recreating destroys the screen that asked for the share while the download goes on.
        scenario.recreate()
        var zip: File? = null
        scenario.onActivity { zip = File(it.cacheDir, "exports/peas-export.zip") }
        // The download still finishes and writes the default-named file, since no
        // Content-Disposition header is sent.
        until { zip!!.exists() }
        // The real sleep outlasts the delayed response, and the looper time lets pending
        // main-thread work run; after both, no chooser may have been started.
        Thread.sleep(300)
        millis(300)
        scenario.onActivity { assertEquals(null, shadowOf(it).nextStartedActivity) }
    }
}
