package online.selvovel.balab.data

/** One bubble of a conversation; an assistant bubble is streaming while its reply is still arriving. */
data class ChatMessage(
    val role: String,
    val text: String,
    val audioPath: String? = null,   // local memo file or server-relative audio URL
    val streaming: Boolean = false,
)
