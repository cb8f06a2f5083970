package online.selvovel.balab.data

/** Who Ingus recognises behind the API key. */
data class IngusUser(
    val email: String,
    val subscriptionTier: String?,
    val verified: Boolean,
    val isAdmin: Boolean,
    val chatDisabled: Boolean,
    val linuxUser: String?,
)
