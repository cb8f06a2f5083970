package online.selvovel.balab

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Chat turns streamed from the backend stand-in into one assistant bubble. */
class ChatTest : AppHarness() {
    @Test
    fun eachReplyStreamsIntoOneAssistantBubble() {
        logIn()
        openTab("Chat")
        compose.onNodeWithText("Message").performTextInput("hello there")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor { !vm.state.value.chatSending }
        val replies = vm.state.value.chatMessages.filter { it.role == "assistant" }
        assertEquals(1, replies.size)
        assertEquals("You said: hello there", replies[0].text)
        assertFalse(replies[0].streaming)
        waitForText("You said: hello there")
        // A second turn: the input row stays on screen below the filled list.
        compose.onNodeWithText("Message").performTextInput("and backups")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("You said: and backups")
    }
}
