package com.renrarex.peas.phone

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.renrarex.peas.DeviceId
import com.renrarex.peas.PeasConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks the server for an export of the selected recordings and downloads the
 * resulting ZIP into the cache.
 */
class ExportApi(private val context: Context) {

    /**
     * Connecting gives up after 30 seconds, but a single read may wait up to 300 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    /** Downloads the export ZIP and returns the cached file. */
    suspend fun export(ids: List<Int>, title: String): File = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("deviceId", DeviceId.get(context))
            put("scope", "user")
            put("ids", JSONArray(ids))
            put("title", title)
        }.toString().toRequestBody("application/json".toMediaType())

        val req = Request.Builder()
            .url("${PeasConfig.baseUrl}/api/v1/audio/export")
            .addHeader("X-API-Key", PeasConfig.apiKey)
            .addHeader("X-Device-ID", DeviceId.get(context))
            .post(body)
            .build()

        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Prefer the server's own error message over a bare status code.
                val text = resp.body?.string()
                // A body that is not JSON, or has no "error" field, falls back to the status code
                // message.
                val msg = runCatching { JSONObject(text.orEmpty()).optString("error") }.getOrNull()
                throw Exception(msg?.takeIf { it.isNotBlank() } ?: "Export failed (${resp.code})")
            }
            // File name from Content-Disposition, falling back to a default.
            val name = resp.header("Content-Disposition")
                ?.substringAfter("filename=\"", "")?.substringBefore('"')
                ?.substringAfterLast('/')?.substringAfterLast('\\')
                ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
                ?: "peas-export.zip"
            // mkdirs is a no-op when the directory already exists.
            val dir = File(context.cacheDir, "exports").apply { mkdirs() }
            // The name has lost any path prefix, e.g. "a/b.zip" becomes "b.zip"; a name that still
            // resolves outside dir is swapped for the default.
            val out = File(dir, name).takeIf { isInside(dir, it) } ?: File(dir, "peas-export.zip")
            resp.body?.byteStream()?.use { input -> out.outputStream().use { input.copyTo(it) } }
            out
        }
    }

    /**
     * True only when file sits directly in dir, not in a subdirectory, with both paths resolved
     * canonically.
     */
    private fun isInside(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        return file.canonicalFile.parentFile == base
    }

    /** A shareable content:// URI for the downloaded zip. */
    fun shareUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}
