/*
 * UI and view-model tests for the Desktop tab. Two tests use the harness's StubBackend, and the
 * rest move the view model onto a local MockWebServer whose dispatcher scripts the start and
 * status replies and fails every other request. Steps of 1500 or 3000 ms on the looper clock let
 * the view model's polling delays pass quickly.
 */
package online.selvovel.balab

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The Desktop tab's target, live screenshots and goals. */
class DesktopTest : AppHarness() {
    @Test
    fun goalOnAwsIsWatchedAndPolledToItsOutputThenASecondGoalRuns() {
        logIn()
        openTab("Desktop")
        compose.onNodeWithText("AWS").performClick()
        compose.onNodeWithText("Goal").performTextInput("open the console")
        compose.onNodeWithContentDescription("Run").performClick()
        // Waits until the watch loop has fetched at least one screenshot from the stub backend.
        waitFor { vm.state.value.desktopWatching && vm.state.value.desktopScreenshot != null }
        compose.onNodeWithContentDescription("Live desktop feed").assertExists()
        // Advancing the looper clock lets the polling delays between status calls run out.
        waitFor(stepMs = 1500) { !vm.state.value.desktopSending }
        val reply = vm.state.value.desktopMessages.last()
        assertEquals("Done on aws: open the console", reply.text)
        assertFalse(reply.streaming)
        compose.onNodeWithText("Done on aws: open the console").assertExists()
        // A second goal, on the Mac, from the same input row.
        compose.onNodeWithText("Mac").performClick()
        compose.onNodeWithText("Goal").performTextInput("open mail")
        compose.onNodeWithContentDescription("Run").performClick()
        // The message count is part of the wait because desktopSending can still be false before
        // the second goal has started; two goals have produced four bubbles by then.
        waitFor(stepMs = 1500) { vm.state.value.desktopMessages.size == 4 && !vm.state.value.desktopSending }
        compose.onNodeWithText("Done on mac: open mail").assertExists()
    }

    @Test
    fun targetPersistsAndTheWatchLoopFollowsIt() {
        logIn()
        openTab("Desktop")
        compose.onNodeWithContentDescription("Watch desktop").performClick()
        compose.onNodeWithText("AWS").performClick()
        // A fresh view model built on the same Application reads the target back, which shows the
        // choice was persisted.
        assertEquals("aws", MainViewModel(compose.activity.application).state.value.desktopTarget)
        waitFor {
            // Each round drains the requests recorded so far (takeRequest with a zero timeout
            // returns null when none are left) and looks for a screenshot request for aws.
            generateSequence { backend.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
                .any { it.path == "/api/ingus/desktop/screenshot?target=aws" }
        }
    }

    /** Serves one start reply, then the queued status replies; screenshots fail. */
    private fun desktopServer(start: MockResponse, vararg statuses: MockResponse) = MockWebServer().apply {
        // Status replies are used in order, and once the queue is empty every status call gets a
        // 500.
        val queue = LinkedBlockingQueue(statuses.toList())
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                // Every start request gets the same response object.
                request.path!!.endsWith("/start") -> start
                request.path!!.contains("/status/") -> queue.poll() ?: MockResponse().setResponseCode(500)
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
        // Points the logged-in view model at this server, so later calls go here instead of to the
        // stub backend.
        vm.store.baseUrl = url("").toString().trimEnd('/')
    }

    private fun json(body: String) = MockResponse().setBody(body)

    private fun failure() = MockResponse().setResponseCode(502)

    @Test
    fun errorStatusShowsItsExitCodeAndAFailedStartResetsTheBubble() {
        logIn()
        desktopServer(json("""{"requestId":"r1"}"""), json("""{"status":"error","output":"boom","exitCode":3}"""))
        vm.sendDesktopGoal("crash")
        waitFor(stepMs = 1500) { !vm.state.value.desktopSending }
        // The exit code from the status reply is written into the error text.
        assertEquals("INGUS Desktop hit an error (exit 3)", vm.state.value.error)
        assertEquals("boom", vm.state.value.desktopMessages.last().text)

        // No status replies are queued, so this case only covers a failed start.
        desktopServer(MockResponse().setResponseCode(503).setBody("""{"error":"Desktop offline"}"""))
        vm.sendDesktopGoal("again")
        waitFor { !vm.state.value.desktopSending }
        // The error text comes from the JSON error field of the 503 body.
        assertEquals("Desktop offline", vm.state.value.error)
        assertFalse(vm.state.value.desktopMessages.last().streaming)
    }

    @Test
    fun pollingGivesUpAfterTwentyFailuresInARowOnly() {
        logIn()
        val running = json("""{"status":"running","output":"still going"}""")
        // 19 failures followed by a good poll show that the failure count resets, since 19
        // failures in a row are fewer than the limit.
        val server = desktopServer(json("""{"requestId":"r1"}"""), *Array(19) { failure() }, running)
        vm.sendDesktopGoal("slow")
        waitFor(timeoutMs = 30_000, stepMs = 3000) { !vm.state.value.desktopSending }
        // The final error is "HTTP 500" because the 20 failures that end polling come from the
        // empty queue; the scripted failures are 502s.
        assertEquals("HTTP 500", vm.state.value.error)
        // The bubble keeps the last output it received after polling stops.
        assertEquals("still going", vm.state.value.desktopMessages.last().text)
        // start + 19 failures + 1 good poll + 20 failures; screenshots are the rest
        assertEquals(41, (0 until server.requestCount).map { server.takeRequest() }.count { !it.path!!.contains("screenshot") })
    }
}
