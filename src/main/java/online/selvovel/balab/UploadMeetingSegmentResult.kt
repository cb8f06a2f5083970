/*
 * Forwards one meeting's segment file to api.sendSegment and returns its Outcome unchanged, adding
 * no handling of its own.
 */
package online.selvovel.balab

import java.io.File

import online.selvovel.balab.data.MeetingApi
import online.selvovel.balab.data.MeetingSegmentResult
import online.selvovel.balab.data.Outcome

suspend fun uploadMeetingSegmentResult(
    api: MeetingApi,
    meetingId: String,
    file: File
): Outcome<MeetingSegmentResult> = api.sendSegment(meetingId, file)
