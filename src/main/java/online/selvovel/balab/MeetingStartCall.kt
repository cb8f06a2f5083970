/*
 * Wraps MeetingApi.start as a suspend call that takes no arguments.
 */
package online.selvovel.balab

import online.selvovel.balab.data.MeetingApi
import online.selvovel.balab.data.MeetingStart
import online.selvovel.balab.data.Outcome

// Inicia uma reunião pela MeetingApi.
class MeetingStartCall(private val api: MeetingApi) {
    /**
     * Each invocation calls api.start once and returns its Outcome unchanged.
     */
    suspend operator fun invoke(): Outcome<MeetingStart> = api.start()
}
