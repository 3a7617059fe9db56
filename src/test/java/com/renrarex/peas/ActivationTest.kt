/*
 * Checks Activation against a mock server. Creating an account stores the returned id, and linking
 * trims the code and refuses a blank one before any request. Failures become Result.Failed with
 * the server's error text, the status, or a missing-id message. Each test sets reply before the
 * call, because every request is answered with reply's current value.
 */
package com.renrarex.peas

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server lambda reads this at each request, so reassigning it changes the next answer.
     */
    private var reply = json("{}")
    private val server = TestServer { reply }
    private val activation = Activation(context)

    @After
    fun stop() = server.shutdown()

    @Test
    fun createAccountStoresTheReturnedId() = runBlocking {
        reply = json("""{"account_id": "ACC-1"}""")
        assertFalse(activation.isActivated)
        assertEquals(Activation.Result.Ok("ACC-1"), activation.createAccount())
        assertTrue(activation.isActivated)
        assertEquals("ACC-1", activation.accountId)
        // Exactly one request must reach this path, carrying the key that TestServer configured.
        val request = server.to("/api/v1/accounts/create").single()
        assertEquals("test-key", request.getHeader("X-API-Key"))
        val body = JSONObject(request.body.readUtf8())
        // The body must identify this device by the same id DeviceId gives locally.
        assertEquals(DeviceId.get(context), body.getString("device_id"))
        assertEquals("wear", body.getString("device_type"))
        assertTrue(body.getString("device_name").isNotBlank())
    }

    @Test
    fun linkStoresTheTrimmedCodeAndABlankCodeSendsNothing() = runBlocking {
        // A blank code fails locally, so the server records no request at all.
        assertEquals(Activation.Result.Failed("Enter a code"), activation.link("   "))
        assertTrue(server.requests.isEmpty())
        // Surrounding spaces are trimmed before the code is sent and stored.
        assertEquals(Activation.Result.Ok("ACC-2"), activation.link("  ACC-2 "))
        assertEquals("ACC-2", activation.accountId)
        assertEquals("ACC-2", JSONObject(server.to("/api/v1/accounts/link").single().body.readUtf8()).getString("account_id"))
    }

    @Test
    fun aFailedRequestGivesTheServersTextOrItsStatus() = runBlocking {
        reply = json("""{"error": "Unknown code"}""", 404)
        assertEquals(Activation.Result.Failed("Unknown code"), activation.link("NOPE"))
        // A non-JSON body with a bad status falls back to "Failed (502)".
        reply = MockResponse().setResponseCode(502).setBody("<html>")
        assertEquals(Activation.Result.Failed("Failed (502)"), activation.createAccount())
        reply = json("{}")
        // A successful reply without account_id still fails and leaves the device unactivated.
        assertEquals(Activation.Result.Failed("No account id returned"), activation.createAccount())
        assertFalse(activation.isActivated)
    }
}
