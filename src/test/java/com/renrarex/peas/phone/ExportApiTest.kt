/*
 * Checks that ExportApi saves the downloaded zip in the cache's exports folder under a name taken
 * from Content-Disposition, falling back to a default name. It also checks that failures throw
 * with the server's text or the status.
 */
package com.renrarex.peas.phone

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renrarex.peas.TestServer
import com.renrarex.peas.json
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var reply = json("")
    private val server = TestServer { reply }
    private val api = ExportApi(context)

    @After
    fun stop() = server.shutdown()

    private fun zipNamed(disposition: String?) = MockResponse().setBody("zip").apply {
        if (disposition != null) setHeader("Content-Disposition", disposition)
    }

    @Test
    fun savesUnderTheServersNameWithoutItsPathOrElseTheDefault() = runBlocking {
        // Directory parts of the suggested name are dropped; only the last segment, "Day 1.zip",
        // is kept, and the file stays inside exports.
        reply = zipNamed("attachment; filename=\"../../evil/Day 1.zip\"")
        val saved = api.export(listOf(3), "Day 1")
        assertEquals("Day 1.zip", saved.name)
        // Canonical paths are compared so that equal directories written differently still match.
        assertEquals(context.cacheDir.resolve("exports").canonicalFile, saved.parentFile!!.canonicalFile)
        assertEquals("zip", saved.readText())
        // Without the header, the fixed default name is used.
        reply = zipNamed(null)
        assertEquals("peas-export.zip", api.export(listOf(3), "Day 1").name)
        // A name that is only ".." gets the default name too, instead of being used as a path.
        reply = zipNamed("attachment; filename=\"..\"")
        assertEquals("peas-export.zip", api.export(listOf(3), "Day 1").name)
    }

    @Test
    fun errorsCarryTheServersTextOrTheStatus() {
        reply = json("""{"error": "Too big"}""", 413)
        assertEquals("Too big", assertThrows(Exception::class.java) { runBlocking { api.export(listOf(1), "t") } }.message)
        reply = json("<html>", 502)
        // A non-JSON body gives "Export failed (502)".
        assertEquals("Export failed (502)", assertThrows(Exception::class.java) { runBlocking { api.export(listOf(1), "t") } }.message)
    }
}
