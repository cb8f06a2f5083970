package online.selvovel.balab.ui

import androidx.compose.runtime.MutableState
import online.selvovel.balab.MainViewModel

/**
 * Send-button action: clears the desktop input field and passes its
 * previous text to the view model as the desktop goal.
 */
internal class DesktopSendAction(
    private val vm: MainViewModel,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Read the text before clearing it; otherwise the view model would receive an empty goal.
        val goal = input.value
        input.value = ""
        vm.sendDesktopGoal(goal)
    }
}
