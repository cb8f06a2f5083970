package online.selvovel.balab.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Factory for the goal text state.
 */
internal object DesktopInputState : () -> MutableState<String> {
    /**
     * Each call returns a new, empty state; nothing here keeps it across recompositions.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
