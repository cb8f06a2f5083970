package online.selvovel.balab

import online.selvovel.balab.data.DesktopApi
import online.selvovel.balab.data.DesktopStatus
import online.selvovel.balab.data.Outcome

// Um passo de poll do goal pelo DesktopApi.
class DesktopPollCall(
    private val desktop: DesktopApi,
    private val requestId: String,
    private val target: String
) {
    /**
     * Each invocation is one poll of the same requestId and target; to keep polling, invoke again.
     */
    suspend operator fun invoke(): Outcome<DesktopStatus> = desktop.status(requestId, target)
}
