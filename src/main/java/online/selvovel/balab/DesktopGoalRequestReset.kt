package online.selvovel.balab

import online.selvovel.balab.data.ChatMessage

// Tira a marca de pendente da mensagem.
object DesktopGoalRequestReset : (ChatMessage) -> ChatMessage {
    /**
     * Same as DesktopGoalSent: streaming becomes false and every other field keeps its value.
     */
    override operator fun invoke(it: ChatMessage): ChatMessage = it.copy(streaming = false)
}
