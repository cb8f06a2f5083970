package online.selvovel.balab

import online.selvovel.balab.data.IngusApi
import online.selvovel.balab.data.IngusReply
import online.selvovel.balab.data.Outcome

// Envia o texto ao IngusApi na sessão de chat atual.
class IngusTalkCall(private val api: IngusApi, private val text: String, private val model: MainViewModel) {
    /**
     * chatSessionId is read on each invocation rather than at construction, so the current session
     * is used.
     */
    suspend operator fun invoke(): Outcome<IngusReply> = api.sendMessage(text, model.store.chatSessionId)
}
