/*
 * Lays out the home screen as a column with a version label at the top, the body of the selected
 * tab in the middle and a bottom navigation bar. The selected tab is kept in saveable local state.
 * Tapping a bar item writes that state, which recomposes the body with the matching screen. Every
 * tab screen is handed the same `UiState` and `MainViewModel`.
 */
package online.selvovel.balab.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvovel.balab.BuildConfig
import online.selvovel.balab.MainViewModel
import online.selvovel.balab.UiState

@Composable
fun HomeScreen(state: UiState, vm: MainViewModel) {
    // The selected tab starts on Users. `rememberSaveable` keeps it across configuration changes
    // such as rotation, which works because enum values can be saved in a Bundle.
    var currentTab by rememberSaveable { mutableStateOf(Tab.Users) }
    Column(Modifier.fillMaxSize()) {
        // Builds the label from the build config, so a version name of 1.2 with code 12 shows
        // "v1.2 (12)". It is right-aligned and sits below the status bar.
        Text(
            "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(end = 8.dp, top = 4.dp, bottom = 4.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.End,
        )
        // `weight(1f)` gives the body all the height left over after the label and the bar, which
        // keeps the bar pinned to the bottom.
        Box(Modifier.weight(1f)) {
            // The `when` is exhaustive over `Tab`, so a new enum value needs a branch here. Only
            // the selected screen is composed, so switching tabs drops the previous screen's
            // remembered local state.
            when (currentTab) {
                Tab.Users -> UsersScreen(state, vm)
                Tab.Chat -> ChatScreen(state, vm)
                Tab.Ingus -> IngusScreen(state, vm)
                Tab.Desktop -> DesktopScreen(state, vm)
                Tab.Meeting -> MeetingScreen(state, vm)
            }
        }
        // `selected` is computed by comparing each item with `currentTab`, so exactly one item is
        // highlighted at a time.
        NavigationBar {
            NavigationBarItem(selected = currentTab == Tab.Users, onClick = { currentTab = Tab.Users },
                icon = { Icon(Icons.Default.Person, "Users") },
                label = { Text("Users") }
            )
            NavigationBarItem(selected = currentTab == Tab.Chat, onClick = { currentTab = Tab.Chat },
                icon = { Icon(Icons.Default.Chat, "Chat") },
                label = { Text("Chat") }
            )
            // The Ingus tab appears as "AI Game", and that text also serves as the icon's content
            // description.
            NavigationBarItem(selected = currentTab == Tab.Ingus, onClick = { currentTab = Tab.Ingus },
                icon = { Icon(Icons.Default.SportsEsports, "AI Game") },
                label = { Text("AI Game") }
            )
            NavigationBarItem(selected = currentTab == Tab.Desktop, onClick = { currentTab = Tab.Desktop },
                icon = { Icon(Icons.Default.Computer, "Desktop") },
                label = { Text("Desktop") }
            )
            NavigationBarItem(selected = currentTab == Tab.Meeting, onClick = { currentTab = Tab.Meeting },
                icon = { Icon(Icons.Default.Videocam, "Meeting") },
                label = { Text("Meeting") }
            )
        }
    }
}

/** The home screen's tabs, in the order of the navigation bar. */
enum class Tab { Users, Chat, Ingus, Desktop, Meeting }
