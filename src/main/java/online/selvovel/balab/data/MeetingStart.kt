package online.selvovel.balab.data

/** A live server-side meeting session, returned by [MeetingApi.start]. */
data class MeetingStart(val meetingId: String, val startedAt: String)
