/*
 * Registers this watch with the server, either by creating a new account or by linking to an
 * existing one by id, and then keeps that account id on the device. Both public methods move to
 * the IO dispatcher and build a JSON body with the install id from DeviceId and a device label.
 * They pass the body to post, which sends it with the API key and turns HTTP errors and thrown
 * exceptions into Result.Failed. The id is written by remember only from inside post's success
 * callback, so isActivated becomes true only after a 2xx reply.
 */
package com.renrarex.peas

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Wear-side activation. The app calls [createAccount] to mint an account or [link] to join one
 * with a code; the account id then persists in SharedPreferences.
 */
class Activation(private val context: Context) {

    /**
     * Reopened on each access. The file name is the same "peas" file DeviceId uses; the two
     * classes keep apart only by their keys.
     */
    private val prefs get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * post calls execute, which blocks, so callers must already be off the main thread, as both
     * public methods are.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The active account id, or null if this watch isn't activated. */
    val accountId: String? get() = prefs.getString(KEY_ACCOUNT, null)
    /**
     * A stored blank id counts as not activated, the same as no id.
     */
    val isActivated: Boolean get() = !accountId.isNullOrBlank()

    /** Friendly device label sent with activation, at most 60 characters. */
    private val deviceName: String
        get() = listOfNotNull(
            Build.MANUFACTURER?.replaceFirstChar { it.uppercase() },
            Build.MODEL,
        ).joinToString(" ").take(60).ifBlank { "Wear watch" }

    /** Create a fresh account. On success, remember its id. */
    suspend fun createAccount(): Result = withContext(Dispatchers.IO) {
        // deviceName joins manufacturer and model, e.g. "samsung" and "SM-R900" become "Samsung
        // SM-R900", cuts it to 60 characters and falls back to "Wear watch" if blank. Nothing is
        // stored unless the reply carries a non-blank account_id.
        post(
            "/api/v1/accounts/create",
            JSONObject()
                .put("device_id", DeviceId.get(context))
                .put("device_name", deviceName)
                .put("device_type", "wear"),
        ) { body ->
            val id = body.optString("account_id").ifBlank { null }
                ?: return@post Result.Failed("No account id returned")
            // Reached only with a confirmed id, so a failed or empty reply leaves any earlier
            // activation untouched.
            remember(id)
            Result.Ok(id)
        }
    }

    /** Join an existing account; the entered code is the account id. */
    suspend fun link(code: String): Result = withContext(Dispatchers.IO) {
        // The trimmed code is both sent and stored, so "  ab12 " becomes "ab12".
        val id = code.trim()
        // An empty code fails at once without any network call.
        if (id.isEmpty()) return@withContext Result.Failed("Enter a code")
        return@withContext post(
            "/api/v1/accounts/link",
            JSONObject()
                .put("account_id", id)
                .put("device_id", DeviceId.get(context))
                .put("device_name", deviceName)
                .put("device_type", "wear"),
        ) {
            // The reply body is not read here: any 2xx stores the entered id.
            remember(id)
            Result.Ok(id)
        }
    }

    /**
     * Failed.message is ready to show: the server's "error" text, "Failed (code)", or an exception
     * message.
     */
    sealed class Result {
        data class Ok(val accountId: String) : Result()
        data class Failed(val message: String) : Result()
    }

    /**
     * Blocking. It returns a Result on every path and does not throw for HTTP or network failures.
     */
    private fun post(path: String, body: JSONObject, onSuccess: (JSONObject) -> Result): Result {
        return try {
            val request = Request.Builder()
                .url(PeasConfig.baseUrl + path)
                .addHeader("X-API-Key", PeasConfig.apiKey)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response. The body is read once into text so it can serve both the
            // error path and the success path.
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // E.g. a 409 with {"error":"Already linked"} gives "Already linked", while a
                    // 502 with a non-JSON body gives "Failed (502)".
                    val reason = runCatching { JSONObject(text).optString("error") }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: "Failed (${resp.code})"
                    Log.w(TAG, "$path -> ${resp.code} $text")
                    return Result.Failed(reason)
                }
                // A 2xx with an empty or non-JSON body becomes an empty object. createAccount then
                // fails on the missing id, while link still succeeds.
                onSuccess(runCatching { JSONObject(text) }.getOrElse { JSONObject() })
            }
        } catch (e: Exception) {
            Log.w(TAG, "$path failed: ${e.message}")
            // Falls back to "Network error" when the exception has no message.
            Result.Failed(e.message ?: "Network error")
        }
    }

    private fun remember(id: String) {
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // accountId sees it right away.
        prefs.edit().putString(KEY_ACCOUNT, id).apply()
    }

    companion object {
        private const val PREFS = "peas"
        private const val KEY_ACCOUNT = "account_id"
        private const val TAG = "Activation"
    }
}
