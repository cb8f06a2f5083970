package online.selvovel.balab

import online.selvovel.balab.data.ChatMessage

// Acrescenta um token recebido ao texto da mensagem.
class AppendChatToken(private val tok: String) : (ChatMessage) -> ChatMessage {
    /**
     * Tokens join in the order they are applied; copy returns a new message and leaves the
     * original as it was.
     */
    override operator fun invoke(it: ChatMessage): ChatMessage = it.copy(text = it.text + tok)
}
