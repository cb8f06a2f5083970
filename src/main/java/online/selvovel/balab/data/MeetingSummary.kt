package online.selvovel.balab.data

/** A finished meeting, returned by [MeetingApi.end]. */
data class MeetingSummary(
    val id: String,
    val title: String,
    val transcript: String,
    val summary: String?,
    val startedAt: String,
    val endedAt: String,
    val location: String?,
)
