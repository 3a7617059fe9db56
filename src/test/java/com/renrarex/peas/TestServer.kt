/*
 * Starts a MockWebServer per instance and points PeasConfig at it with the key "test-key". Each
 * request is recorded, then answered through the swappable answer lambda.
 */
package com.renrarex.peas

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A test server that the SDK is pointed at: [answer] gives each response; [requests] keeps what was asked. */
class TestServer(var answer: (RecordedRequest) -> MockResponse) {
    /**
     * A concurrent list, because the dispatcher adds requests from the server's thread while the
     * test reads them.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return answer(request)
            }
        }
        server.start()
        // Configuration is global, so creating a TestServer redirects the SDK and the most recent
        // one wins.
        PeasConfig.configure(server.url("/").toString(), "test-key")
    }

    /**
     * Matches the encoded path only, so query parameters do not affect the match.
     */
    fun to(path: String) = requests.filter { it.requestUrl!!.encodedPath == path }

    fun shutdown() = server.shutdown()
}

fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)
