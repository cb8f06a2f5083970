package online.selvovel.balab

import online.selvovel.balab.data.ChatMessage
import online.selvovel.balab.data.DesktopStatus
import online.selvovel.balab.data.Outcome

// Troca o texto da mensagem pelo texto do status do goal.
class DesktopGoalText(private val result: Outcome<DesktopStatus>) : (ChatMessage) -> ChatMessage {
    /**
     * Precondition: result must be Outcome.Ok, or the cast throws ClassCastException; streaming is
     * left as it was.
     */
    override operator fun invoke(it: ChatMessage): ChatMessage =
        it.copy(text = (result as Outcome.Ok).value.output)
}
