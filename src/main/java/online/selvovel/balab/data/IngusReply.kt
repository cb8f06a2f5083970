package online.selvovel.balab.data

/** Ingus's reply (text at minimum). */
data class IngusReply(
    val reply: String,
    val audioUrl: String?,        // audio URL or null
    val transcript: String? = null,
)
