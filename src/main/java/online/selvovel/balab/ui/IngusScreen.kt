/*
 * Renders a chat screen where the user talks to an agent by typed text or by a recorded voice
 * memo, reading everything it shows from the UiState passed in and sending every action through
 * MainViewModel. Typed input lives in saveable local state and is cleared before the view model
 * call. Voice capture is a two-tap toggle backed by one VoiceMemoRecorder, which is cancelled when
 * the screen leaves composition. The column stacks the message list, mic and error text, and the
 * input row, and IngusBubble and TypingBubble draw the list items.
 */
package online.selvovel.balab.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import online.selvovel.balab.MainViewModel
import online.selvovel.balab.UiState
import online.selvovel.balab.data.ChatMessage
import online.selvovel.balab.data.VoiceMemoRecorder

/** Chat with Ingus, by text or voice memo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IngusScreen(state: UiState, vm: MainViewModel) {
    val context = LocalContext.current
    // Unkeyed remember keeps one recorder across recompositions, but unlike the saveable draft
    // text it is rebuilt after a configuration change.
    val recorder = remember { VoiceMemoRecorder(context) }
    // Disposal cancels any capture still running, so the microphone is not left recording after
    // the screen is gone.
    DisposableEffect(Unit) { onDispose { recorder.cancel() } }

    // rememberSaveable keeps the draft text when the activity is recreated.
    var input by rememberSaveable { mutableStateOf("") }
    // The text is trimmed before the check, so "  hi  " is sent as "hi" and whitespace-only input
    // sends nothing; nothing is sent while a previous send is still pending.
    fun send() {
        val text = input.trim()
        if (text.isNotBlank() && !state.ingusSending) {
            input = ""
            vm.sendIngusMessage(text)
        }
    }

    // Tap-to-toggle voice capture: the first tap starts recording (after
    // runtime microphone permission), the second tap stops and sends the
    // voice memo to the agent.
    var isRecording by remember { mutableStateOf(false) }
    // Holds errors that arise only on this screen from the microphone; it is shown only when
    // state.error is null.
    var micError by remember { mutableStateOf<String?>(null) }

    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // On grant, recording starts at once, so the first tap still takes effect; isRecording
            // takes start()'s result, so a failed start leaves the toggle off.
            isRecording = recorder.start()
        } else {
            micError = "Microphone permission denied."
        }
    }

    // The guard makes an extra stop tap a no-op, and the flag is cleared before stop() so the
    // button returns to idle whatever stop() returns.
    fun finishRecording() {
        if (!isRecording) return
        isRecording = false
        val audio = recorder.stop()
        // A null result from stop() is treated as a recording too short to send; a successful memo
        // clears any earlier mic error.
        if (audio != null) {
            micError = null
            vm.sendIngusVoiceMemo(audio)
        } else {
            micError = "Recording was too short — tap the mic, wait a beat, then tap again to stop."
        }
    }

    // Permission is checked on each start, not cached, because the user can revoke it between
    // recordings; when it is missing, the launcher callback above does the start.
    fun beginRecording() {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            isRecording = recorder.start()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Ingus") }) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The hint takes weight(1f) so the input row stays pinned to the bottom even with no
            // messages.
            if (state.ingusMessages.isEmpty()) {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Ask Ingus about your sites, server, or security — type, " +
                            "or tap the mic to record a voice message (tap again to send).",
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            } else {
                val listState = rememberLazyListState()
                // Keyed on the message count, so this scrolls only when a message is added or
                // removed, not when ingusSending alone changes. With 5 messages and a send pending
                // the target index is 5, the typing bubble; with none pending it is 4, the last
                // message.
                LaunchedEffect(state.ingusMessages.size) {
                    if (state.ingusMessages.isNotEmpty()) {
                        listState.scrollToItem(
                            state.ingusMessages.size - 1 + if (state.ingusSending) 1 else 0
                        )
                    }
                }
                // Lets the user select and copy text from any bubble; weight(1f) gives the list
                // all space between the top bar and the input row.
                SelectionContainer(modifier = Modifier.weight(1f)) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        contentPadding = PaddingValues(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each bubble's play button forwards its audio path to the view model for
                        // playback.
                        items(state.ingusMessages) { msg ->
                            IngusBubble(msg, onPlay = { vm.playBubbleAudio(it) })
                        }
                        // The typing bubble is the extra last item that the +1 in the scroll index
                        // above points at.
                        if (state.ingusSending) {
                            item { TypingBubble() }
                        }
                    }
                }
            }

            if (isRecording) {
                Text(
                    "Recording… tap the mic again to send",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
            (state.error ?: micError)?.let {
                // state.error wins over micError, so at most one error line is shown.
                SelectionContainer {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While recording, a tap always stops and sends, even if a reply is pending;
                // starting a new recording is blocked until the pending reply arrives.
                Surface(
                    onClick = {
                        if (isRecording) finishRecording() else if (!state.ingusSending) beginRecording()
                    },
                    modifier = Modifier.size(44.dp),
                    shape = CircleShape,
                    color = if (isRecording) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    }
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            if (isRecording) "⏹" else "🎙",
                            color = if (isRecording) {
                                MaterialTheme.colorScheme.onError
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            }
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The field is disabled while a send is pending, so the draft cannot change under
                // an in-flight request.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    enabled = !state.ingusSending,
                    label = { Text("Message Ingus (or tap the mic)") }
                )
                Spacer(Modifier.width(8.dp))
                // Enabling needs non-blank input, but send() trims and checks again, so the two
                // stay consistent.
                IconButton(
                    onClick = { send() },
                    enabled = !state.ingusSending && input.isNotBlank()
                ) { Text(if (state.ingusSending) "…" else "➤", fontSize = 20.sp) }
            }
        }
    }
}

@Composable
private fun IngusBubble(msg: ChatMessage, onPlay: (String) -> Unit) {
    // Only the role "user" is right-aligned and tinted with the primary colour; any other role is
    // drawn as an agent bubble on the left.
    val isUser = msg.role == "user"
    val clipboard = LocalClipboardManager.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The card takes 85% of the row width, leaving a gap on the side opposite the speaker.
        Card(
            Modifier.fillMaxWidth(0.85f),
            colors = CardDefaults.cardColors(
                containerColor = if (isUser) {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            )
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The play button appears only for messages carrying an audio path, which is
                // passed unchanged to onPlay.
                if (msg.audioPath != null) {
                    IconButton(
                        onClick = { onPlay(msg.audioPath) },
                        modifier = Modifier.width(40.dp)
                    ) { Text("▶", fontSize = 16.sp) }
                }
                // weight(1f) lets the text take whatever width the optional play and copy buttons
                // leave.
                Text(
                    msg.text,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp, vertical = 12.dp)
                )
                // The copy button is hidden for blank text and puts the whole message on the
                // clipboard as plain text.
                if (msg.text.isNotBlank()) {
                    IconButton(
                        onClick = { clipboard.setText(AnnotatedString(msg.text)) },
                        modifier = Modifier.width(36.dp)
                    ) { Text("⧉", fontSize = 14.sp) }
                }
            }
        }
    }
}

/** The agent's bubble while its reply is pending. */
@Composable
private fun TypingBubble() {
    // Left-aligned like agent bubbles, but the card wraps its text instead of taking 85% of the
    // width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Text("Ingus is typing…", modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp))
        }
    }
}
