package online.selvovel.balab

import online.selvovel.balab.data.DesktopApi
import online.selvovel.balab.data.Outcome

// Inicia um goal no alvo pelo DesktopApi.
class DesktopStartCall(
    private val desktop: DesktopApi,
    private val text: String,
    private val target: String
) {
    /**
     * Each invocation calls desktop.startGoal once and returns its String Outcome as is.
     */
    suspend operator fun invoke(): Outcome<String> = desktop.startGoal(text, target)
}
