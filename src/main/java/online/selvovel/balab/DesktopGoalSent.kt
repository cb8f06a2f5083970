package online.selvovel.balab

import online.selvovel.balab.data.ChatMessage

// Tira a marca de pendente da mensagem.
object DesktopGoalSent : (ChatMessage) -> ChatMessage {
    /**
     * Only streaming is cleared; repeated application leaves the message unchanged.
     */
    override operator fun invoke(it: ChatMessage): ChatMessage = it.copy(streaming = false)
}
