/*
 * Draws the run button's inner content, choosing between a progress spinner and a send icon from
 * the sending flag in the shared UI state.
 */
package online.selvovel.balab.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvovel.balab.UiState

/**
 * Button content: spinner while the desktop goal is being sent, send icon otherwise.
 */
internal class DesktopRunContent(private val state: UiState) {
    @Composable
    operator fun invoke() {
        if (state.desktopSending) {
            // Width is fixed at 20 dp so the spinner stays small inside the button.
            CircularProgressIndicator(Modifier.width(20.dp))
        } else {
            // "Run" is the accessibility label screen readers announce for the icon.
            Icon(Icons.Default.Send, contentDescription = "Run")
        }
    }
}
