/*
 * Tests AdminApi against a MockWebServer that is started when each test instance is built and shut
 * down after each test. Each helper queues exactly one canned response and makes one call, then
 * casts the Outcome to the expected variant, so a wrong variant fails with a ClassCastException.
 * One test checks the JSON shapes that listUsers accepts and the order it sorts them in, and the
 * other checks the messages that setChatPaused gives for HTTP errors.
 */
package online.selvovel.balab

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import online.selvovel.balab.data.AdminApi
import online.selvovel.balab.data.Outcome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** AdminApi's rules: the body shapes it accepts and the messages it gives for HTTP errors. */
class AdminApiTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The trailing slash is trimmed so that paths beginning with "/" do not produce a double
     * slash.
     */
    private val api = AdminApi(server.url("").toString().trimEnd('/'), KEY)

    @After
    fun stop() = server.shutdown()

    private fun emailsFrom(body: String): List<String> {
        server.enqueue(MockResponse().setBody(body))
        return (runBlocking { api.listUsers() } as Outcome.Ok).value.map { it.email }
    }

    private fun errorFor(code: Int, body: String): String {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return (runBlocking { api.setChatPaused("a@x", true) } as Outcome.Err).message
    }

    @Test
    fun acceptsEveryBodyShapeSortedByEmail() {
        // The result is "a@x" before "B@x", so the sort ignores case.
        assertEquals(listOf("a@x", "B@x"), emailsFrom("""[{"email":"B@x"},{"email":"a@x"}]"""))
        assertEquals(listOf("a@x", "B@x"), emailsFrom("""{"users":[{"email":"B@x"},{"email":"a@x"}]}"""))
        // In the map form, an entry without an email falls back to its key, "key@x", while an
        // entry with an email uses that email, "a@x", not its key.
        assertEquals(listOf("a@x", "key@x"), emailsFrom("""{"users":{"key@x":{},"other@x":{"email":"a@x"}}}"""))
        assertEquals(listOf("c@x", "d@x"), emailsFrom("""{"d@x":{"verified":true},"c@x":{}}"""))
        // takeRequest returns the earliest recorded request, so this checks the key header on the
        // first call.
        assertEquals(KEY, server.takeRequest().getHeader("x-api-key"))
    }

    @Test
    fun httpErrorsNameTheKeyOrTheServerError() {
        // 401 and 403 give the same fixed message whatever the body says, while other codes give
        // "HTTP <code>", plus the body's error field when it is JSON.
        assertEquals("Not authorized — check the admin API key.", errorFor(401, """{"error":"bad key"}"""))
        assertEquals("Not authorized — check the admin API key.", errorFor(403, ""))
        assertEquals("HTTP 404: No such account", errorFor(404, """{"error":"No such account"}"""))
        assertEquals("HTTP 500", errorFor(500, "not json"))
    }
}
