/*
 * Runs a meeting end to end through the UI, then covers two edge cases: a segment that is still
 * uploading when the meeting ends, and calls made without a meeting or against a failing server.
 * ShadowMicRecorder writes 2048 bytes per recording stop, and the backend turns each upload into a
 * line "Segment n: 2048 bytes of audio." The meeting's end summary counts those lines. The
 * location shown with the meeting comes from a last-known GPS fix that is set on the shadowed
 * LocationManager.
 */
package online.selvovel.balab

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A whole meeting against the backend and microphone stand-ins. */
@Config(shadows = [ShadowMicRecorder::class])
class MeetingTest : AppHarness() {
    @Test
    fun meetingIsRecordedTranscribedAndSummarised() {
        val app = compose.activity.application
        // Coarse location is granted along with the microphone so that the meeting can carry the
        // fix set below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 38.7223; longitude = -9.1393; accuracy = 20f
            })
        }
        // The location fix is in place before login, so it exists before anything could read it.
        logIn()
        openTab("Meeting")
        compose.onNodeWithText("Meeting title").performTextInput("Standup")
        compose.onNodeWithText("Start meeting").performClick()
        waitForText("● Recording…")
        // Advancing the Compose clock by 45 s is enough for the first segment to be cut and
        // uploaded while the meeting is still running.
        compose.mainClock.advanceTimeBy(45_000)
        waitForText("Segment 1: 2048 bytes of audio.")
        compose.onNodeWithText("End meeting").performClick()
        // Two segments: the one cut at 45 s, plus the part in progress that is uploaded when the
        // meeting ends.
        waitForText("A meeting of 2 recorded segment(s).")
        compose.onNodeWithText("Standup").assertExists()
        // The coordinates appear with four decimals. A substring match is used because the node
        // holds more text than this.
        compose.onNodeWithText("📍 38.7223, -9.1393", substring = true).assertExists()
        compose.onNodeWithText("Segment 1: 2048 bytes of audio. Segment 2: 2048 bytes of audio.").assertExists()
        compose.onNodeWithText("Record another meeting").performClick()
        waitForText("Start meeting")
        // Starting over clears the transcript of the previous meeting.
        assertEquals("", vm.state.value.meetingTranscript)
    }

    @Test
    fun endingWhileASegmentUploadsKeepsThatSegment() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // This wrapper holds only the first segment request, for up to 10 s. After arrived reaches
        // zero, every request passes straight to the backend.
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/api/ingus/meeting/segment" && arrived.count > 0) {
                    arrived.countDown()
                    release.await(10, TimeUnit.SECONDS)
                }
                return backend.dispatch(request)
            }
        }
        logIn()
        openTab("Meeting")
        compose.onNodeWithText("Start meeting").performClick()
        waitForText("● Recording…")
        compose.mainClock.advanceTimeBy(45_000)
        // Segment 1 has reached the server but has not been answered when End is pressed.
        waitFor { arrived.count == 0L }
        compose.onNodeWithText("End meeting").performClick()
        // The release comes after End, so ending has to wait for or keep the segment in flight.
        // The assert below expects both lines in order.
        release.countDown()
        waitForText("A meeting of 2 recorded segment(s).")
        assertEquals("Segment 1: 2048 bytes of audio. Segment 2: 2048 bytes of audio.", vm.state.value.meetingTranscript)
    }

    @Test
    fun segmentWithoutMeetingIsDroppedAndAFailedEndStillClears() {
        logIn()
        // Waiting for the user list lets login's requests finish before the count is taken.
        waitFor { vm.state.value.users.isNotEmpty() }
        val sent = backend.server.requestCount
        val orphan = File.createTempFile("seg", ".m4a", compose.activity.cacheDir)
        // No meeting is started, so the segment file is deleted and nothing is sent. The unchanged
        // request count proves the second part.
        runBlocking { vm.uploadMeetingSegment(orphan) }
        assertFalse(orphan.exists())
        assertEquals(sent, backend.server.requestCount)

        val server = MockWebServer().apply { start() }
        server.enqueue(MockResponse().setBody("""{"meetingId":"m1","startedAt":"09:00"}"""))
        // The start succeeds, then the end fails with a 500.
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":"Could not save the meeting"}"""))
        vm.store.baseUrl = server.url("").toString().trimEnd('/')
        vm.startMeeting()
        waitFor { vm.state.value.meetingId == "m1" }
        vm.endMeeting("Retro", null)
        waitFor { !vm.state.value.meetingBusy }
        // Even after the failed end, the meeting id is cleared, and the server's error text is
        // shown.
        assertNull(vm.state.value.meetingId)
        assertEquals("Could not save the meeting", vm.state.value.error)
        server.shutdown()
    }
}
