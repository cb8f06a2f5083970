package online.selvovel.balab.data

/** The transcription of one uploaded meeting segment. */
data class MeetingSegmentResult(val text: String)
