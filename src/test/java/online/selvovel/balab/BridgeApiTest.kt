/*
 * Tests BridgeApi.streamChat against a MockWebServer, recording every callback as a string in a
 * blocking queue. Each test reads the callbacks in the order they fired, so it checks both their
 * content and their order.
 */
package online.selvovel.balab

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import online.selvovel.balab.data.BridgeApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** BridgeApi's rules: how SSE events, failures and a bad URL reach the callbacks. */
class BridgeApiTest {
    private val server = MockWebServer().apply { start() }
    private val calls = LinkedBlockingQueue<String>()

    @After
    fun stop() = server.shutdown()

    /**
     * Callbacks may come from another thread, which is why they go into a thread-safe queue.
     */
    private fun stream(baseUrl: String = server.url("").toString().trimEnd('/')) = BridgeApi(baseUrl, KEY).streamChat(
        "hi", "s1",
        onToken = { calls += "token:$it" }, onDone = { calls += "done" }, onError = { calls += "error:$it" },
    )

    /**
     * Waits up to five seconds and returns null when nothing arrives.
     */
    private fun next() = calls.poll(5, TimeUnit.SECONDS)

    @Test
    fun errorWinsOverTokenAndABadEventDoesNotEndTheStream() {
        // The stream has four events: one carrying both an error and a token, one that is not
        // JSON, one token and one done.
        server.enqueue(
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                "data: {\"error\":\"boom\",\"token\":\"x\"}\n\ndata: not json\n\n" +
                    "data: {\"token\":\"after\"}\n\ndata: {\"done\":true}\n\n"
            )
        )
        stream()
        // When an event carries both an error and a token, only the error is reported.
        assertEquals("error:boom", next())
        // The unparseable event reports an error but does not end the stream; the later token and
        // done still arrive.
        assertTrue(next().startsWith("error:"))
        assertEquals("token:after", next())
        assertEquals("done", next())
    }

    @Test
    fun unauthorizedAndPausedHaveTheirMessages() {
        server.enqueue(MockResponse().setResponseCode(401))
        stream()
        // Unlike AdminApi, a 403 here means the chat is paused rather than that the key is bad.
        assertEquals("error:Not authorized — check the admin API key.", next())
        server.enqueue(MockResponse().setResponseCode(403))
        stream()
        assertEquals("error:Chat is paused for this account.", next())
    }

    @Test
    fun malformedUrlReportsAndReturnsNull() {
        assertNull(stream("not a url"))
        // A non-blocking poll, so the error must already be queued by the time streamChat returns.
        assertTrue(calls.poll()!!.startsWith("error:"))
    }
}
