package online.selvovel.balab

import online.selvovel.balab.data.ChatMessage

// Tira a marca de pendente da mensagem.
object ResetChatPending : (ChatMessage) -> ChatMessage {
    /**
     * Only streaming changes; text and all other fields carry over unchanged.
     */
    override operator fun invoke(it: ChatMessage): ChatMessage = it.copy(streaming = false)
}
