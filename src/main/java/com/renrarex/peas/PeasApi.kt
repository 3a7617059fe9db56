/*
 * Client that reads a user's recordings, per-day recording totals and named people from the
 * server, and assigns detected speakers to people. Recording reads build their address with url,
 * which adds deviceId and scope=user query parameters. They then call getJson, which runs the GET
 * on the IO dispatcher with key and device headers and throws PeasException on non-2xx. Parsing
 * uses opt getters, so missing fields become 0, empty, null or false instead of errors. Server
 * timestamps are UTC strings turned into epoch millis by parseUtc.
 */
package com.renrarex.peas

import android.content.Context
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class PeasApi(private val context: Context) {

    /**
     * Reads may take up to 120 seconds before the call fails with a timeout exception.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Insertion order is kept and blank values are dropped. Only values are URL-encoded. E.g.
     * mapOf("limit" to "500", "q" to "") gives path?deviceId=ID&scope=user&limit=500, and a caller
     * key named deviceId would replace the default.
     */
    private fun url(path: String, params: Map<String, String> = emptyMap()): String {
        val all = mutableMapOf("deviceId" to DeviceId.get(context), "scope" to "user")
        params.forEach { (k, v) -> if (v.isNotBlank()) all[k] = v }
        val query = all.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return "${PeasConfig.baseUrl}$path?$query"
    }

    /**
     * Network errors and JSONException from a non-JSON 2xx body propagate to the caller.
     */
    private suspend fun getJson(fullUrl: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(fullUrl)
            .addHeader("X-API-Key", PeasConfig.apiKey)
            .addHeader("X-Device-ID", DeviceId.get(context))
            .build()
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw PeasException(resp.code, errorOf(body, resp.code))
            // A blank 2xx body yields an empty object, so callers see no array and return empty
            // lists.
            if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    }

    /**
     * E.g. {"error":"Not found"} gives "Not found", while an unparsable body with 500 gives
     * "Server returned 500".
     */
    private fun errorOf(body: String, code: Int): String {
        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
        return if (!msg.isNullOrBlank()) msg else "Server returned $code"
    }

    // ----- Recordings -----

    suspend fun recordingsForDay(day: Date): List<Recording> {
        // The Calendar uses the device's default zone, so the window runs from local midnight to
        // the next local midnight.
        val cal = Calendar.getInstance().apply {
            time = day
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val start = cal.time
        // Adding a day handles month and year rollover. On a daylight-saving change the window is
        // 23 or 25 hours long.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val end = cal.time
        // Local bounds are sent as UTC, e.g. local midnight in a UTC+2 zone goes out as 22:00:00Z
        // of the previous day.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val json = getJson(
            url(
                "/api/v1/audio/recordings",
                mapOf(
                    "limit" to "500",
                    "hasSpeech" to "true",
                    "startTime" to fmt.format(start),
                    "endTime" to fmt.format(end),
                )
            )
        )
        // Sorted oldest first. Recordings with unparsable times get 0 and come first.
        return parseRecordings(json.optJSONArray("recordings"))
            .sortedBy { it.recordedAtMillis }
    }

    /**
     * Unlike recordingsForDay, there is no time window, only the count limit.
     */
    suspend fun latestRecordings(limit: Int = 200): List<Recording> {
        val json = getJson(
            url("/api/v1/audio/recordings", mapOf("limit" to limit.toString(), "hasSpeech" to "true"))
        )
        return parseRecordings(json.optJSONArray("recordings"))
            .sortedBy { it.recordedAtMillis }
    }

    suspend fun recordingDays(): List<RecordingDay> {
        // tzOffset = minutes east of UTC
        val tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        val json = getJson(url("/api/v1/audio/recording-days", mapOf(
            "tzOffset" to tzOffset.toString(), "hasSpeech" to "true")))
        val arr = json.optJSONArray("days") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing fields default to "" and 0.
            RecordingDay(o.optString("day"), o.optInt("clips"), o.optInt("seconds"))
        }
    }

    // ----- People -----

    suspend fun people(): List<Person> {
        // Built without url, so no deviceId or scope query parameters are sent, though getJson
        // still adds the X-Device-ID header.
        val json = getJson("${PeasConfig.baseUrl}/api/v1/detected-speakers/persons")
        val arr = json.optJSONArray("persons") ?: JSONArray()
        val out = mutableListOf<Person>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val name = o.optString("name")
            // Skip unnamed/auto placeholders (names starting with "+", "SPEAKER_n").
            if (name.isBlank() || name.startsWith("+") ||
                name.matches(Regex("^SPEAKER_?\\d+$", RegexOption.IGNORE_CASE))
            ) continue
            out.add(
                Person(
                    id = o.optInt("id"),
                    name = name,
                    isOwner = o.optInt("is_owner") != 0,
                    speakerCount = o.optInt("speaker_count"),
                )
            )
        }
        // Sorted by name, ignoring case.
        return out.sortedBy { it.name.lowercase() }
    }

    /**
     * Returns the server's auto_assigned_count. If both personId and newName are absent, an empty
     * JSON object is posted.
     */
    suspend fun assignSpeaker(speakerId: Int, personId: Int? = null, newName: String? = null): Int =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
            if (personId != null) body.put("person_id", personId)
            // A blank name is not sent, and a non-blank one is trimmed first.
            if (!newName.isNullOrBlank()) body.put("new_person_name", newName.trim())
            val request = Request.Builder()
                .url("${PeasConfig.baseUrl}/api/v1/detected-speakers/$speakerId/assign")
                .addHeader("X-API-Key", PeasConfig.apiKey)
                .addHeader("X-Device-ID", DeviceId.get(context))
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Fails the same way as getJson, with the server error text or the status code.
                if (!resp.isSuccessful) throw PeasException(resp.code, errorOf(text, resp.code))
                // auto_assigned_count from the response, 0 when it can't be read
                runCatching { JSONObject(text).optInt("auto_assigned_count") }.getOrDefault(0)
            }
        }

    // ----- Audio -----

    fun audioUrl(recordingId: Int): String =
        "${PeasConfig.baseUrl}/api/v1/audio/file/$recordingId"

    private fun parseRecordings(arr: JSONArray?): List<Recording> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parseRecording(arr.getJSONObject(it)) }
    }

    private fun parseRecording(o: JSONObject): Recording {
        // A missing speakers array gives an empty list.
        val speakers = o.optJSONArray("speakers")?.let { sa ->
            (0 until sa.length()).map { i ->
                val s = sa.getJSONObject(i)
                Speaker(
                    id = s.optInt("speaker_id"),
                    label = s.optString("label").takeIf { it.isNotBlank() },
                    personId = if (s.isNull("person_id")) null else s.optInt("person_id"),
                    personName = s.optString("person_name").takeIf { it.isNotBlank() },
                    confidence = s.numberOrNull("confidence"),
                    manuallyAssigned = s.optBoolean("manually_assigned", false),
                )
            }
        }.orEmpty()
        val diarization = o.optJSONArray("diarization_data")?.let { ta ->
            (0 until ta.length()).mapNotNull { i ->
                val t = ta.optJSONObject(i) ?: return@mapNotNull null
                Turn(
                    speaker = t.optString("speaker").takeIf { it.isNotBlank() },
                    text = t.optString("text"),
                    start = t.numberOrNull("start"),
                    end = t.numberOrNull("end"),
                )
            }
        }.orEmpty()
        return Recording(
            id = o.optInt("id"),
            recordedAtMillis = parseUtc(o.optString("recorded_at")),
            durationSeconds = o.numberOrNull("duration_seconds") ?: 0.0,
            transcript = o.optString("transcript").takeIf { it.isNotBlank() },
            locationName = o.optString("location_name").takeIf { it.isNotBlank() },
            diarizationStatus = o.optString("diarization_status").takeIf { it.isNotBlank() },
            speakers = speakers,
            turns = diarization,
        )
    }

    // "yyyy-MM-dd HH:mm:ss" (UTC, no zone marker) -> epoch millis, 0 when blank or unparsable
    private fun parseUtc(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        return runCatching {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. A
            // ParseException is caught below and yields 0.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            fmt.parse(s)?.time ?: 0L
        }.getOrDefault(0L)
    }
}

// Reads a number that may arrive either as a JSON number or as a numeric string;
// null when the key is missing, null or not parseable.
internal fun JSONObject.numberOrNull(key: String): Double? {
    // True when the key is absent or holds JSON null.
    if (isNull(key)) return null
    val asDouble = optDouble(key)
    if (!asDouble.isNaN()) return asDouble
    return optString(key).toDoubleOrNull()
}
