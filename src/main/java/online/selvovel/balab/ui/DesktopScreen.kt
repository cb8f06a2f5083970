/*
 * Renders a chat screen for running goals on a desktop target ("mac" or "aws"). It shows a live
 * screenshot feed, the conversation and an input row. Every value comes read-only from UiState,
 * and every user action (choosing a target, toggling watching, sending) goes to MainViewModel. The
 * screen itself only changes when the next UiState arrives. DesktopScreen lays out the column and
 * adds DesktopLiveFeed when a feed is warranted, plus one DesktopBubble per message in
 * desktopMessages.
 */
package online.selvovel.balab.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.util.Rational
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.selvovel.balab.MainViewModel
import online.selvovel.balab.UiState
import online.selvovel.balab.data.ChatMessage

/**
 * Dedicated computer-use chat. Goals run on the chosen target — "mac" or "aws" — and the
 * replies and screenshots are shown here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesktopScreen(state: UiState, vm: MainViewModel) {
    // The column stacks, top to bottom: the target row, the optional feed, the conversation or its
    // placeholder, any error, and the input row. Only the conversation area takes weight(1f), so
    // it absorbs the spare height and keeps the input row pinned at the bottom.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Desktop") }
            )
        }
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Target picker: Mac vs AWS, plus the watch toggle.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selection is an exact string match on desktopTarget, so any value other than
                // "mac" or "aws" leaves both chips unselected. Both chips use weight(1f) to split
                // the width left over after the icon button.
                FilterChip(state.desktopTarget == "mac", {
                    vm.setDesktopTarget("mac")
                }, label = { Text("Mac") }, modifier = Modifier.weight(1f))
                FilterChip(state.desktopTarget == "aws", {
                    vm.setDesktopTarget("aws")
                }, label = { Text("AWS") }, modifier = Modifier.weight(1f))
                // The one desktopWatching flag picks the action, the icon and the description
                // together, so they cannot disagree. The icon only flips once the view model
                // publishes the new flag.
                IconButton(onClick = {
                    if (state.desktopWatching) vm.stopWatching() else vm.startWatching()
                }) {
                    Icon(
                        if (state.desktopWatching) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (state.desktopWatching) "Stop watching" else "Watch desktop"
                    )
                }
            }
            // Live feed — shown while a run is in flight, while watching, or once a frame exists.
            if (state.desktopSending || state.desktopWatching || state.desktopScreenshot != null) {
                // Any one of the three conditions keeps the feed visible. Once a screenshot
                // exists, it stays on screen after sending and watching stop, and is then labelled
                // "Last frame".
                DesktopLiveFeed(state)
            }
            // Conversation
            if (state.desktopMessages.isEmpty()) {
                // The placeholder also takes weight(1f), so the input row stays at the bottom
                // while there are no messages.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "Tell INGUS Desktop a goal — e.g. \"open Safari and go to apple.com\". " +
                            "Pick Mac or AWS above; it runs there and reports back what it did.",
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            } else {
                // This state is remembered only inside this branch. If the messages become empty
                // and then fill again, a fresh list state starts at the top.
                val listState = rememberLazyListState()
                // Keep the list at the newest message. Triggers on count change AND on the latest
                // message's text so streaming partial replies also follow the tail.
                LaunchedEffect(state.desktopMessages.size, state.desktopMessages.lastOrNull()?.text) {
                    if (state.desktopMessages.isNotEmpty()) {
                        // The newest item is at index size - 1, so with 3 messages this scrolls to
                        // index 2. The isNotEmpty check keeps the index from ever being -1.
                        listState.animateScrollToItem(state.desktopMessages.size - 1)
                    }
                }
                // The weight goes on the selection container, not on the list, because the
                // container is the direct child of the column. The list then fills it.
                SelectionContainer(Modifier.weight(1f)) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // No key is given, so items are tracked by position in the list.
                        items(state.desktopMessages) { msg -> DesktopBubble(msg) }
                    }
                }
            }
            // The error line appears only while state.error is non-null, and it is selectable so
            // it can be copied.
            state.error?.let {
                SelectionContainer {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }
            }
            // Input row with an explicit Send button.
            val input = rememberSaveable(init = DesktopInputState)
            Row(Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The field is disabled while a run is in flight, and its label switches to
                // "Running…" so the user can see why.
                OutlinedTextField(
                    value = input.value, onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f), enabled = !state.desktopSending,
                    label = { Text(if (state.desktopSending) "Running…" else "Goal") },
                )
                Spacer(Modifier.width(8.dp))
                // Send is enabled only when nothing is running and the text is not blank, so a
                // goal of spaces alone keeps it disabled.
                IconButton(
                    onClick = DesktopSendAction(vm, input),
                    enabled = !state.desktopSending && input.value.isNotBlank()
                ) { DesktopRunContent(state)() }
            }
        }
    }
}

/**
 * Shows the latest desktop screenshot with a status pill and, where the device supports it, a
 * picture-in-picture button. While there is no frame yet it shows a spinner instead. The pill
 * reads LIVE while sending or watching and Last frame otherwise, followed by the target name.
 */
@Composable
private fun DesktopLiveFeed(state: UiState) {
    val context = LocalContext.current
    // A context that is not an Activity gives null, and the safe call later turns a
    // picture-in-picture tap into a no-op.
    val activity = context as? Activity
    // The platform feature check hides the picture-in-picture button on devices that lack the
    // feature.
    val pipSupported = context.packageManager.hasSystemFeature("android.software.picture_in_picture")
    // The feed is capped at 220dp high. With ContentScale.Fit, a wide frame scales to the full
    // width, while a tall one shrinks to fit the cap.
    Box(
        Modifier.fillMaxWidth().heightIn(max = 220.dp).padding(horizontal = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Copying the screenshot into a local lets the null check smart-cast it, and the click
        // lambda captures that same bitmap.
        val bmp = state.desktopScreenshot
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Live desktop feed",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit
            )
        } else {
            // Before the first frame arrives, a spinner in a box at least 160dp high holds the
            // space.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 160.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        // Overlay: LIVE / last-frame pill plus the picture-in-picture button.
        Row(
            Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Red marks an active run or watch. Translucent black marks a stale frame.
            val isLive = state.desktopSending || state.desktopWatching
            Box(
                Modifier
                    .background(
                        if (isLive) Color.Red.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.6f),
                        CircleShape
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                // Any target other than exactly "aws" is labelled Mac.
                val target = if (state.desktopTarget == "aws") "AWS" else "Mac"
                Text(
                    (if (isLive) "LIVE · " else "Last frame · ") + target,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            if (pipSupported && bmp != null) {
                // The picture-in-picture window takes the frame's aspect ratio, so a 1920x1080
                // frame gives Rational(1920, 1080). coerceAtLeast(1) keeps a zero dimension out of
                // the ratio.
                IconButton(
                    onClick = {
                        val params = PictureInPictureParams.Builder()
                            .setAspectRatio(Rational(bmp.width.coerceAtLeast(1), bmp.height.coerceAtLeast(1)))
                            .build()
                        activity?.enterPictureInPictureMode(params)
                    },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.6f), CircleShape).width(32.dp)
                ) {
                    Icon(Icons.Default.PictureInPicture, contentDescription = "Picture in picture", tint = Color.White)
                }
            }
        }
    }
}

/**
 * Draws one message as a card, with user messages pushed to the right and all others to the left.
 * Each card has a copy button whenever its text is not blank.
 */
@Composable
private fun DesktopBubble(msg: ChatMessage) {
    // Only a role of exactly "user" counts as the user. Every other role is drawn on the left with
    // the surface colour.
    val isUser = msg.role == "user"
    val clip = LocalClipboardManager.current
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // The card spans 85% of the row, which leaves room for the start or end alignment to show.
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            colors = CardDefaults.cardColors(
                containerColor = if (isUser) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // A blank message shows an ellipsis, so an empty reply still draws a visible
                // bubble.
                Text(msg.text.ifBlank { "…" }, modifier = Modifier.weight(1f).padding(12.dp))
                // Copy button on every non-empty bubble.
                if (msg.text.isNotBlank()) {
                    // The copy button puts the message's full raw text on the clipboard, not just
                    // any part the user has selected.
                    IconButton(
                        onClick = { clip.setText(AnnotatedString(msg.text)) },
                        modifier = Modifier.width(36.dp)
                    ) { Icon(Icons.Default.ContentCopy, contentDescription = "Copy this reply") }
                }
            }
        }
    }
}
