/*
 * Holds the arguments for ending a meeting and passes them unchanged to MeetingApi.end when
 * invoked.
 */
package online.selvovel.balab

import online.selvovel.balab.data.MeetingApi
import online.selvovel.balab.data.MeetingSummary
import online.selvovel.balab.data.Outcome

// Encerra a reunião pela MeetingApi e devolve o resumo.
class MeetingEndCall(
    private val api: MeetingApi,
    private val meetingId: String,
    private val title: String,
    private val startedAt: String,
    private val location: String?
) {
    /**
     * Each invocation calls api.end once and forwards a null location as is.
     */
    suspend operator fun invoke(): Outcome<MeetingSummary> =
        api.end(meetingId, title, startedAt, location)
}
