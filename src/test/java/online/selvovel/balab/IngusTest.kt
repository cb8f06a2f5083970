/*
 * Covers the AI Game tab by text, by voice memo and through direct view-model calls, checking the
 * replies, the transcripts and every source that is handed to the media player. Before each test,
 * a media-info provider on Robolectric's ShadowMediaPlayer is installed, and it appends every
 * opened DataSource to played. Voice memos record through ShadowMicRecorder, which writes 2048
 * bytes when recording stops. The last test points the view model at its own MockWebServer with
 * queued responses.
 */
package online.selvovel.balab

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The AI Game tab, by text and by voice memo, against the backend and microphone stand-ins. */
@Config(shadows = [ShadowMicRecorder::class])
class IngusTest : AppHarness() {
    /**
     * JUnit builds a new test instance for each method, so this list starts empty in every test
     * and holds the opened sources in order.
     */
    private val played = mutableListOf<DataSource>()

    /**
     * MediaInfo(500, 0) gives each source a 500 ms duration and no preparation delay, so playback
     * can start at once.
     */
    @Before
    fun recordPlayback() = ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(500, 0) }

    @Test
    fun textMessageGetsReplyAndPlaysItsAudio() {
        logIn()
        openTab("AI Game")
        compose.onNodeWithText("Message Ingus (or tap the mic)").performTextInput("status?")
        compose.onNodeWithText("➤").performClick()
        waitForText("Ingus heard: status?")
        // The reply's audioPath is the path that the server returned, such as
        // /api/ingus/audio/3.wav, not a full URL.
        val audio = vm.state.value.ingusMessages.last().audioPath
        // Exactly one source is expected: the reply audio on the backend's host. The key is sent
        // as a query parameter because the stub backend checks the audio route by `key`, not by
        // header.
        assertEquals(listOf(DataSource.toDataSource("${backend.url}$audio?key=$KEY")), played)
    }

    @Test
    fun voiceMemoAfterATextTurnShowsItsTranscriptThenTheReplyAndPlaysLocally() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        logIn()
        openTab("AI Game")
        compose.onNodeWithText("Message Ingus (or tap the mic)").performTextInput("hi")
        compose.onNodeWithText("➤").performClick()
        waitForText("Ingus heard: hi")
        compose.onNodeWithText("🎙").performClick()
        waitForText("Recording… tap the mic again to send")
        compose.onNodeWithText("⏹").performClick()
        // 2048 is the byte count that ShadowMicRecorder writes on stop. The backend echoes that
        // size as both the transcript and the heard text.
        waitForText("Ingus heard: Voice memo of 2048 bytes")
        compose.onNodeWithText("Voice memo of 2048 bytes").assertExists()
        // Index 0 is "hi", 1 is its reply and 2 is the voice memo.
        val memo = vm.state.value.ingusMessages[2]
        compose.onAllNodesWithText("▶")[1].performClick()
        // The memo plays from its local file path, not from a backend URL.
        assertEquals(DataSource.toDataSource(memo.audioPath!!), played.last())
    }

    @Test
    fun blankTranscriptKeepsPlaceholderAndAFailureClearsSending() {
        logIn()
        val server = MockWebServer().apply { start() }
        // The memo's transcript is a single space, so it is blank.
        server.enqueue(MockResponse().setBody("""{"reply":"ok","transcript":" "}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":"Ingus is down"}"""))
        // server.url("") ends with "/", so the slash is trimmed before paths are joined.
        vm.store.baseUrl = server.url("").toString().trimEnd('/')
        vm.sendIngusVoiceMemo(File.createTempFile("memo", ".m4a", compose.activity.cacheDir))
        // This is sent while the memo is still pending. The request count below shows that it
        // never reached the server.
        vm.sendIngusMessage("ignored while the memo is pending")
        waitFor { !vm.state.value.ingusSending }
        // The blank transcript leaves the memo's placeholder text in place, and the ignored
        // message added no entry.
        assertEquals(listOf("\uD83C\uDFA4 Voice memo", "ok"), vm.state.value.ingusMessages.map { it.text })
        vm.sendIngusMessage("again")
        waitFor { !vm.state.value.ingusSending }
        // The error text comes from the JSON "error" field of the 500 body.
        assertEquals("Ingus is down", vm.state.value.error)
        // There are only two requests, the memo and "again", so the message sent while pending was
        // dropped before any network call.
        assertEquals(2, server.requestCount)
        server.shutdown()
    }
}
