/*
 * Shows the chat conversation held in the view model's state and the input row that adds to it.
 * The message list, sending flag and error all come from UiState, while the draft text is kept
 * locally in the composable. Send hands the draft to MainViewModel.sendChatMessage and then clears
 * the field. The list keeps scrolling to its last bubble as replies grow, and ChatBubble draws
 * each message on the user's side or the assistant's side.
 */
package online.selvovel.balab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvovel.balab.MainViewModel
import online.selvovel.balab.UiState
import online.selvovel.balab.data.ChatMessage

/** Chat with the Ingus Super Agent; its replies stream in token by token. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(state: UiState, vm: MainViewModel) {
    Scaffold(topBar = { TopAppBar(title = { Text("Chat") }) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // With no messages a placeholder fills the space; this branch also keeps the last()
            // call below from running on an empty list, which would throw.
            if (state.chatMessages.isEmpty()) {
                // weight(1f) takes all height left over, so the error line and input row stay at
                // the bottom.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "Chat with the Ingus Super Agent — replies stream in as they are written.",
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            } else {
                // Remembered only inside the non-empty branch, so the scroll state starts fresh
                // when the list first gets a message.
                val listState = rememberLazyListState()
                // Follows the tail on new bubbles and on each streamed token.
                LaunchedEffect(state.chatMessages.size, state.chatMessages.last().text) {
                    // The target is the last index: with three bubbles it scrolls to item 2.
                    listState.animateScrollToItem(state.chatMessages.size - 1)
                }
                // The weight keeps the input row on screen however long the list gets, and
                // SelectionContainer lets the user select and copy bubble text.
                SelectionContainer(Modifier.weight(1f)) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // No item keys are given, so bubbles are identified by their position in
                        // the list.
                        items(state.chatMessages) { msg -> ChatBubble(msg) }
                    }
                }
            }
            // The error is selectable too, so a long server message can be copied.
            state.error?.let {
                SelectionContainer {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp))
                }
            }
            // rememberSaveable keeps a half-typed message across configuration changes such as
            // rotation.
            var input by rememberSaveable { mutableStateOf("") }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The field is locked while a reply is being sent, so the draft cannot change
                // mid-turn.
                OutlinedTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.weight(1f), enabled = !state.chatSending,
                    label = { Text("Message") },
                )
                Spacer(Modifier.width(8.dp))
                // The draft is passed untrimmed and then cleared; the button stays disabled for
                // blank or whitespace-only input and while chatSending is true.
                IconButton(
                    onClick = {
                        vm.sendChatMessage(input)
                        input = ""
                    },
                    enabled = !state.chatSending && input.isNotBlank()
                ) { Icon(Icons.Default.Send, contentDescription = "Send") }
            }
        }
    }
}

@Composable
private fun ChatBubble(msg: ChatMessage) {
    // Only the exact role "user" goes to the right; any other role is drawn as an assistant bubble
    // on the left.
    val isUser = msg.role == "user"
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start
    ) {
        // At 85% width the bubble leaves a visible gap on one side, which makes the End or Start
        // alignment show.
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            colors = CardDefaults.cardColors(
                containerColor = if (isUser) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            // An empty reply that is still streaming shows as an ellipsis.
            Text(msg.text.ifEmpty { if (msg.streaming) "…" else "" }, modifier = Modifier.padding(12.dp))
        }
    }
}
