/*
 * Keeps all screen state for the admin app in one StateFlow of UiState and runs each feature from
 * it: login and logout, the INGUS text and voice chat, the streamed Super Agent chat, Desktop
 * goals with status polling and a screenshot loop, the meeting recorder, and pausing users' chat.
 * Most actions first set a busy flag or add placeholder messages through _state.update. They then
 * run the network call inside viewModelScope, usually on Dispatchers.IO, and fold the Outcome back
 * into state as data or an error string. Credentials and base URL are read from KeyStore on each
 * call, so every request builds a fresh client. The chat EventSource, the desktop jobs and the
 * MediaPlayer live in fields, so a later call, logout or onCleared can cancel or release them.
 */
package online.selvovel.balab

import android.app.Application
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.sse.EventSource
import online.selvovel.balab.data.AdminApi
import online.selvovel.balab.data.BridgeApi
import online.selvovel.balab.data.ChatMessage
import online.selvovel.balab.data.DesktopApi
import online.selvovel.balab.data.IngusApi
import online.selvovel.balab.data.IngusUser
import online.selvovel.balab.data.KeyStore
import online.selvovel.balab.data.MeetingApi
import online.selvovel.balab.data.Outcome

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Holds the open chat stream so logout and onCleared can cancel it.
     */
    private var chatEventSource: EventSource? = null
    /**
     * The running goal-polling coroutine; a new goal cancels the old one before it replaces it.
     */
    private var desktopPollJob: Job? = null
    /**
     * The running screenshot loop; at most one runs, because each start cancels the previous one.
     */
    private var desktopScreenshotJob: Job? = null
    /**
     * The current playback, if any; it is released before the next clip, on completion, on error,
     * on logout and in onCleared.
     */
    private var ingusPlayer: MediaPlayer? = null

    /**
     * Every request reads the key and base URL from here at call time, so new credentials take
     * effect on the next call.
     */
    internal val store = KeyStore(app)

    /**
     * Seeded from persisted values, so a relaunch with a saved key opens already logged in, on the
     * last desktop target.
     */
    private val _state = MutableStateFlow(
        UiState(
            loggedIn = store.isLoggedIn,
            baseUrl = store.baseUrl,
            desktopTarget = store.desktopTarget,
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * A new AdminApi per call; a missing key becomes an empty string rather than null.
     */
    private fun api() = AdminApi(store.baseUrl, store.apiKey.orEmpty())

    // Switch which daemon desktop/Ingus Computer Work controls. Persisted, and
    // re-aims any active watch/screenshot loop at the newly selected host.
    fun setDesktopTarget(target: String) {
        store.desktopTarget = target
        _state.update { it.copy(desktopTarget = target) }
        if (_state.value.desktopWatching) {
            // startDesktopScreenshotLoop cancels the old job first, so the loop for the previous
            // target stops before the new one begins.
            startDesktopScreenshotLoop(DesktopApi(store.baseUrl, store.apiKey.orEmpty()), target)
        }
    }

    fun startWatching() {
        _state.update { it.copy(desktopWatching = true) }
        // The flag is set before the loop starts; sendDesktopGoal also calls this to turn watching
        // on by itself.
        startDesktopScreenshotLoop(DesktopApi(store.baseUrl, store.apiKey.orEmpty()), store.desktopTarget)
    }

    fun stopWatching() {
        _state.update { it.copy(desktopWatching = false) }
        stopDesktopScreenshotLoop()
    }

    fun login(apiKey: String, baseUrl: String) {
        val key = apiKey.trim()
        val url = baseUrl.trim().trimEnd('/').ifBlank { "https://backend.example" }
        if (key.isBlank()) {
            _state.update { it.copy(error = "Enter the admin API key.") }
            return
        }
        // A genuine API key is plain ASCII. Non-ASCII / control chars mean the
        // wrong text got entered — fail clearly here.
        if (key.any { it.code > 127 || it.isISOControl() }) {
            _state.update { it.copy(error = "That doesn't look like a valid API key — it has characters a key wouldn't (maybe the wrong text got pasted?). Check what's in the field and try again.") }
            return
        }
        // Persisted before refresh() runs, because api() reads the store rather than the
        // parameters.
        store.apiKey = key
        store.baseUrl = url
        _state.update { it.copy(loggedIn = true, baseUrl = url, error = null) }
        refresh()
    }

    // The chat stream and the player are released when the view model goes away without a logout.
    override fun onCleared() {
        chatEventSource?.cancel()
        ingusPlayer?.release()
        ingusPlayer = null
    }

    /**
     * Stops every stream, job and player before the stored credentials are wiped.
     */
    fun logout() {
        chatEventSource?.cancel()
        desktopPollJob?.cancel()
        desktopScreenshotJob?.cancel()
        ingusPlayer?.release()
        ingusPlayer = null
        store.clear()
        // Replaces the whole state rather than copying it, so messages, meeting data and the user
        // list are all dropped.
        _state.value = UiState(loggedIn = false, baseUrl = "https://backend.example")
    }

    // --- INGUS AI chat ----------------------------------------------------------
    // One-shot request/response: send the message and wait for the agent's reply.
    fun sendIngusMessage(text: String) {
        // Blank text is ignored, and only one INGUS request may be in flight at a time.
        if (text.isBlank() || _state.value.ingusSending) return
        // The user's bubble appears at once; on failure it stays and only the error is shown.
        _state.update {
            it.copy(
                ingusSending = true,
                error = null,
                ingusMessages = it.ingusMessages + ChatMessage(role = "user", text = text),
            )
        }
        viewModelScope.launch {
            val api = IngusApi(store.baseUrl, store.apiKey.orEmpty())
            // The call runs on the IO dispatcher and receives this view model; its Outcome picks
            // the branch below.
            when (val r = withContext(Dispatchers.IO) { IngusTalkCall(api, text, this@MainViewModel)() }) {
                is Outcome.Ok -> {
                    val reply = r.value
                    _state.update {
                        it.copy(
                            ingusSending = false,
                            ingusMessages = it.ingusMessages + ChatMessage(
                                role = "assistant",
                                text = reply.reply,
                                audioPath = reply.audioUrl,
                            ),
                        )
                    }
                    // The reply audio plays automatically once the URL has the base and key added.
                    reply.audioUrl?.let { playIngusAudio(authedAudioUrl(it)) }
                }
                is Outcome.Err -> _state.update { it.copy(ingusSending = false, error = r.message) }
            }
        }
    }

    // Send a recorded voice memo: it shows as the user's own bubble immediately,
    // its text is replaced by the transcript once the INGUS reply arrives.
    fun sendIngusVoiceMemo(file: File) {
        // Unlike text sends there is no blank check; only the in-flight flag guards this.
        if (_state.value.ingusSending) return
        // The absolute path identifies this memo's bubble when the reply arrives.
        val localPath = file.absolutePath
        _state.update {
            it.copy(
                ingusSending = true,
                error = null,
                ingusMessages = it.ingusMessages + ChatMessage(
                    role = "user",
                    text = "\uD83C\uDFA4 Voice memo",
                    audioPath = localPath,
                ),
            )
        }
        viewModelScope.launch {
            val api = IngusApi(store.baseUrl, store.apiKey.orEmpty())
            when (val r = withContext(Dispatchers.IO) { IngusTalkAudioCall(api, file, this@MainViewModel)() }) {
                is Outcome.Ok -> {
                    val reply = r.value
                    _state.update { st ->
                        val msgs = st.ingusMessages.toMutableList()
                        // Looks the memo up by path instead of using the last index, because other
                        // messages may have been added meanwhile. If it is gone, idx is -1 and
                        // nothing is replaced; a blank transcript keeps the placeholder text.
                        val idx = msgs.indexOfLast { it.audioPath == localPath }
                        if (idx >= 0 && !reply.transcript.isNullOrBlank()) {
                            msgs[idx] = msgs[idx].copy(text = reply.transcript)
                        }
                        st.copy(
                            ingusSending = false,
                            ingusMessages = msgs + ChatMessage(
                                role = "assistant",
                                text = reply.reply,
                                audioPath = reply.audioUrl,
                            ),
                        )
                    }
                    reply.audioUrl?.let { playIngusAudio(authedAudioUrl(it)) }
                }
                is Outcome.Err -> _state.update { it.copy(ingusSending = false, error = r.message) }
            }
        }
    }

    // Plays back a bubble's audio: local memo files play directly, anything
    // else is resolved against the server.
    fun playBubbleAudio(audioPath: String) {
        // Local memo files exist on the device; a server-relative path does not, so it gets the
        // base URL and key prepended.
        val full = if (File(audioPath).exists()) audioPath else authedAudioUrl(audioPath)
        playIngusAudio(full)
    }

    // Resolve a server-relative audio path against the current base URL and
    // attach the API key as a query parameter.
    private fun authedAudioUrl(relativePath: String): String {
        // Picks the right separator: "/a.mp3" becomes base + "/a.mp3?key=K", while "/a.mp3?v=2"
        // becomes base + "/a.mp3?v=2&key=K".
        val sep = if (relativePath.contains('?')) '&' else '?'
        return "${store.baseUrl}$relativePath${sep}key=${store.apiKey.orEmpty()}"
    }

    // Keep a reference to the player and report playback failures in the UI state.
    private fun playIngusAudio(url: String) {
        try {
            // Releasing the old player first means only one clip sounds at a time.
            ingusPlayer?.release()
            val player = MediaPlayer()
            // Stored at once, so the next play, logout or the catch below can release it.
            ingusPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(url)
            player.setOnPreparedListener { it.start() }
            // Nulling the field after release stops later code from releasing the same player
            // twice.
            player.setOnCompletionListener { it.release(); ingusPlayer = null }
            player.setOnErrorListener { mp, what, extra ->
                mp.release()
                ingusPlayer = null
                _state.update { it.copy(error = "Couldn't play that audio (error $what/$extra)") }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // Playback starts in the prepared listener.
            player.prepareAsync()
        } catch (e: Exception) {
            // Covers synchronous failures such as setDataSource rejecting the URL; the half-built
            // player is released.
            ingusPlayer?.release()
            ingusPlayer = null
            _state.update { it.copy(error = "Couldn't play that audio: ${e.message ?: "unknown error"}") }
        }
    }

    // --- Ingus Super Agent chat -------------------------------------------------
    fun sendChatMessage(text: String) {
        // Blank text is ignored, and a new message waits until the current stream ends.
        if (text.isBlank() || _state.value.chatSending) return
        _state.update {
            it.copy(
                chatSending = true,
                error = null,
                chatMessages = it.chatMessages +
                    ChatMessage(role = "user", text = text) +
                    ChatMessage(role = "assistant", text = "", streaming = true),
            )
        }
        val bridge = BridgeApi(store.baseUrl, store.apiKey.orEmpty())
        // The returned source is stored so logout and onCleared can cancel the stream mid-reply.
        chatEventSource = bridge.streamChat(
            message = text,
            sessionId = store.chatSessionId,
            onToken = { tok -> updateLastChatAssistant(AppendChatToken(tok)) },
            onDone = {
                updateLastChatAssistant(FinishChatPending)
                _state.update { it.copy(chatSending = false) }
            },
            onError = { msg ->
                updateLastChatAssistant(ResetChatPending)
                _state.update { it.copy(chatSending = false, error = msg) }
            },
        )
    }

    /**
     * Applies the transform inside update, so concurrent token and finish callbacks each act on
     * the latest list. With no assistant message present it does nothing.
     */
    private fun updateLastChatAssistant(transform: (ChatMessage) -> ChatMessage) {
        _state.update { st ->
            val msgs = st.chatMessages.toMutableList()
            val idx = msgs.indexOfLast { it.role == "assistant" }
            if (idx >= 0) msgs[idx] = transform(msgs[idx])
            st.copy(chatMessages = msgs)
        }
    }

    // --- Desktop / Ingus Computer Work: start background task + poll status ----
    fun sendDesktopGoal(goal: String) {
        // Trimmed goals are sent; a blank goal, or one sent while another is running, is ignored.
        val g = goal.trim()
        if (g.isBlank() || _state.value.desktopSending) return
        _state.update {
            it.copy(
                desktopSending = true,
                error = null,
                desktopScreenshot = null,
                desktopMessages = it.desktopMessages +
                    ChatMessage(role = "user", text = g) +
                    ChatMessage(role = "assistant", text = "", streaming = true),
            )
        }

        // Target and client are captured now, so a later setDesktopTarget does not redirect
        // polling of this request.
        val target = store.desktopTarget
        val desktop = DesktopApi(store.baseUrl, store.apiKey.orEmpty())
        desktopPollJob?.cancel()
        desktopPollJob = viewModelScope.launch {
            // 1) start the async background goal
            val start = withContext(Dispatchers.IO) {
                DesktopStartCall(desktop, g, target)()
            }
            val requestId = when (start) {
                is Outcome.Ok -> start.value
                is Outcome.Err -> {
                    // The start failed, so the placeholder is reset, the busy flag cleared and
                    // polling never begins.
                    updateLastDesktopAssistant(DesktopGoalRequestReset)
                    _state.update { it.copy(desktopSending = false, error = start.message) }
                    return@launch
                }
            }

            // Turn live watching on automatically once the task has started;
            // the user can still switch it off.
            if (!_state.value.desktopWatching) startWatching()

            // 2) poll status every ~3s until finished
            var consecutiveFailures = 0
            val pollCall = DesktopPollCall(desktop, requestId, target)
            while (true) {
                // The delay comes first, so the first status check happens about 3 s after the
                // start.
                delay(3000)
                val poll = withContext(Dispatchers.IO) {
                    pollCall()
                }
                when (poll) {
                    is Outcome.Err -> {
                        // Survive a blip — only give up after many consecutive misses.
                        consecutiveFailures += 1
                        if (consecutiveFailures >= 20) {
                            // On giving up, the bubble is marked as sent, not finished, and the
                            // poll error is shown.
                            updateLastDesktopAssistant(DesktopGoalSent)
                            _state.update { it.copy(desktopSending = false, error = poll.message) }
                            return@launch
                        }
                    }
                    is Outcome.Ok -> {
                        consecutiveFailures = 0
                        // Each successful poll updates the bubble's text; any status other than
                        // "running" ends the loop.
                        updateLastDesktopAssistant(DesktopGoalText(poll))
                        if (poll.value.status != "running") {
                            updateLastDesktopAssistant(DesktopGoalFinish)
                            _state.update {
                                it.copy(
                                    desktopSending = false,
                                    error = if (poll.value.status == "error")
                                        "INGUS Desktop hit an error (exit ${poll.value.exitCode})" else null,
                                )
                            }
                            return@launch
                        }
                    }
                }
            }
        }
    }

    /**
     * Same approach as updateLastChatAssistant, applied to the desktop conversation.
     */
    private fun updateLastDesktopAssistant(transform: (ChatMessage) -> ChatMessage) {
        _state.update { st ->
            val msgs = st.desktopMessages.toMutableList()
            val idx = msgs.indexOfLast { it.role == "assistant" }
            if (idx >= 0) msgs[idx] = transform(msgs[idx])
            st.copy(desktopMessages = msgs)
        }
    }

    // While watching, poll the desktop screenshot endpoint every 1.5 s and
    // publish the latest frame.
    private fun startDesktopScreenshotLoop(desktop: DesktopApi, target: String) {
        desktopScreenshotJob?.cancel()
        // Loops until cancelled by stopWatching, logout, a target change, a new start or the
        // clearing of viewModelScope.
        desktopScreenshotJob = viewModelScope.launch {
            val screenshotCall = DesktopScreenshotCall(desktop, target)
            while (true) {
                when (val r = withContext(Dispatchers.IO) { screenshotCall() }) {
                    is Outcome.Ok -> {
                        // Decoding runs on the Default dispatcher because it is CPU work; a null
                        // result keeps the previous frame on screen.
                        val bmp = withContext(Dispatchers.Default) {
                            ScreenshotDecoder(r).decode()
                        }
                        if (bmp != null) _state.update { it.copy(desktopScreenshot = bmp) }
                    }
                    is Outcome.Err -> {} // ignore and try again
                }
                // The wait follows each request, so frames arrive every 1.5 s plus request time,
                // and failures retry at the same pace.
                delay(1500)
            }
        }
    }

    private fun stopDesktopScreenshotLoop() {
        desktopScreenshotJob?.cancel()
        desktopScreenshotJob = null
    }

    // --- Meeting Recorder -------------------------------------------------------
    fun startMeeting() {
        // Ignored while a meeting is live or a start is still pending.
        if (_state.value.meetingId != null || _state.value.meetingBusy) return
        _state.update { it.copy(meetingBusy = true, error = null) }
        viewModelScope.launch {
            val api = MeetingApi(store.baseUrl, store.apiKey.orEmpty())
            when (val r = withContext(Dispatchers.IO) { MeetingStartCall(api)() }) {
                is Outcome.Ok -> _state.update {
                    // A new meeting clears any transcript and summary left from the previous one.
                    it.copy(
                        meetingBusy = false,
                        meetingId = r.value.meetingId,
                        meetingStartedAt = r.value.startedAt,
                        meetingTranscript = "",
                        meetingSummary = null,
                    )
                }
                is Outcome.Err -> _state.update { it.copy(meetingBusy = false, error = r.message) }
            }
        }
    }

    // Upload one recorded chunk while the meeting is live, appending its
    // transcription to the running transcript.
    suspend fun uploadMeetingSegment(file: File) {
        // Runs in the caller's coroutine. With no live meeting, the chunk is deleted and not
        // uploaded.
        val id = _state.value.meetingId ?: run { file.delete(); return }
        val api = MeetingApi(store.baseUrl, store.apiKey.orEmpty())
        val result = withContext(Dispatchers.IO) { uploadMeetingSegmentResult(api, id, file) }
        // The chunk is deleted whether the upload worked or failed, so failed segments are not
        // retried.
        file.delete()
        when (result) {
            is Outcome.Ok -> {
                if (result.value.text.isNotBlank()) {
                    _state.update {
                        // Joins with a space and trims: "" plus "hello" gives "hello", and then
                        // "hello" plus "world" gives "hello world".
                        it.copy(meetingTranscript = (it.meetingTranscript + " " + result.value.text).trim())
                    }
                }
            }
            is Outcome.Err -> _state.update { it.copy(error = result.message) }
        }
    }

    fun endMeeting(title: String, location: String?) {
        val id = _state.value.meetingId ?: return
        // A missing start time is sent as an empty string.
        val startedAt = _state.value.meetingStartedAt.orEmpty()
        _state.update { it.copy(meetingBusy = true) }
        viewModelScope.launch {
            val api = MeetingApi(store.baseUrl, store.apiKey.orEmpty())
            when (val r = withContext(Dispatchers.IO) { MeetingEndCall(api, id, title, startedAt, location)() }) {
                is Outcome.Ok -> _state.update {
                    it.copy(
                        meetingBusy = false,
                        meetingId = null,
                        meetingStartedAt = null,
                        meetingSummary = r.value,
                    )
                }
                is Outcome.Err -> _state.update {
                    // The meeting is cleared locally even on failure, so the user can start a new
                    // one.
                    it.copy(meetingBusy = false, error = r.message, meetingId = null, meetingStartedAt = null)
                }
            }
        }
    }

    fun clearMeetingSummary() {
        // Also clears the transcript, so the next meeting starts empty.
        _state.update { it.copy(meetingSummary = null, meetingTranscript = "") }
    }

    // --- Pause / Resume chat ----------------------------------------------------
    fun setQuery(q: String) { _state.update { it.copy(query = q) } }

    /**
     * Marks loading and clears any old error, then replaces the user list on success.
     */
    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val r = api().listUsers()) {
                is Outcome.Ok -> _state.update { it.copy(loading = false, users = r.value, error = null) }
                is Outcome.Err -> _state.update { it.copy(loading = false, error = r.message) }
            }
        }
    }

    fun togglePause(user: IngusUser) {
        // The requested state is the opposite of what this copy of the user shows.
        val newPaused = !user.chatDisabled
        // The email stays in pendingEmails until the call returns, whatever the outcome.
        _state.update { it.copy(pendingEmails = it.pendingEmails + user.email, error = null) }
        viewModelScope.launch {
            val result = api().setChatPaused(user.email, newPaused)
            _state.update { st ->
                val pending = st.pendingEmails - user.email
                when (result) {
                    is Outcome.Ok -> st.copy(
                        pendingEmails = pending,
                        users = st.users.map {
                            // On success only the matching user is changed locally instead of
                            // reloading the list; on failure the list is left as it was.
                            if (it.email == user.email) it.copy(chatDisabled = newPaused) else it
                        },
                    )
                    is Outcome.Err -> st.copy(pendingEmails = pending, error = result.message)
                }
            }
        }
    }
}
