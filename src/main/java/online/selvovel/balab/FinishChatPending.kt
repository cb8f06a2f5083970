package online.selvovel.balab

import online.selvovel.balab.data.ChatMessage

// Tira a marca de pendente da mensagem.
object FinishChatPending : (ChatMessage) -> ChatMessage {
    /**
     * Same effect as ResetChatPending; applying it twice gives the same message.
     */
    override operator fun invoke(it: ChatMessage): ChatMessage = it.copy(streaming = false)
}
