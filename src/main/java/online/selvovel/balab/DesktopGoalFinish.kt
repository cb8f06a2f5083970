package online.selvovel.balab

import online.selvovel.balab.data.ChatMessage

// Tira a marca de pendente da mensagem.
object DesktopGoalFinish : (ChatMessage) -> ChatMessage {
    /**
     * Clears streaming only, so text set earlier, for example by DesktopGoalText, stays.
     */
    override operator fun invoke(it: ChatMessage): ChatMessage = it.copy(streaming = false)
}
