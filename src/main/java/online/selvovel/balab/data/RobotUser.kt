package online.selvovel.balab.data

/**
 * One row from `GET /api/admin/users`. Field names mirror the payload keys.
 * Optional fields are nullable.
 */
data class RobotUser(
    val email: String,
    val subscriptionTier: String?,
    val verified: Boolean,
    val isAdmin: Boolean,
    val chatDisabled: Boolean,
    val linuxUser: String?,
)
