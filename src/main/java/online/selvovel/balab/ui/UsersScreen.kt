/*
 * Lists the accounts from the view model's state, with a search field, refresh and log-out
 * actions, and a pause or resume button per account. The search text lives in UiState and is
 * changed through setQuery, and the filtering itself happens here during composition. Each row's
 * button calls togglePause, and it stays disabled while the account's email is in pendingEmails.
 * UserRow turns one IngusUser into its email, a line of flags and the chat status.
 */
package online.selvovel.balab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvovel.balab.MainViewModel
import online.selvovel.balab.UiState
import online.selvovel.balab.data.IngusUser

/** The accounts, searchable by email, each with its chat pause switch. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsersScreen(state: UiState, vm: MainViewModel) {
    // Refresh and log-out go straight to the view model; this screen keeps no state of its own.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Users") },
                actions = {
                    IconButton(onClick = { vm.refresh() }) { Icon(Icons.Default.Refresh, "Refresh") }
                    IconButton(onClick = { vm.logout() }) { Icon(Icons.Default.Logout, "Log out") }
                }
            )
        }
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The query is read from and written to UiState, so it survives as long as the view
            // model does.
            OutlinedTextField(
                value = state.query, onValueChange = { vm.setQuery(it) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                singleLine = true, label = { Text("Search by email") },
            )
            // The progress bar appears above the list only while state.loading is true.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(12.dp))
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp))
            }
            // Matching is a case-insensitive substring test on the trimmed query; a blank query
            // matches every account, and a query such as " ADMIN@ " matches "admin@x".
            val shown = state.users.filter { it.email.contains(state.query.trim(), ignoreCase = true) }
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are keyed by email, so each row keeps its identity when the filter changes;
                // emails must be unique, because LazyColumn rejects duplicate keys.
                items(shown, key = { it.email }) { user ->
                    UserRow(user, busy = user.email in state.pendingEmails, onToggle = { vm.togglePause(user) })
                }
            }
        }
    }
}

@Composable
private fun UserRow(user: IngusUser, busy: Boolean, onToggle: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(user.email, style = MaterialTheme.typography.titleSmall)
                // listOfNotNull drops the flags that do not apply, while the tier is always
                // present thanks to its fallback. For example, no tier, verified, not admin and
                // linuxUser "u1" give "no tier · verified · linux: u1".
                val flags = listOfNotNull(
                    user.subscriptionTier ?: "no tier",
                    "verified".takeIf { user.verified },
                    "admin".takeIf { user.isAdmin },
                    user.linuxUser?.let { "linux: $it" },
                )
                Text(flags.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                Text(
                    if (user.chatDisabled) "Chat paused" else "Chat active",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (user.chatDisabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            // The label follows chatDisabled, and the button is disabled while a toggle for this
            // account is still pending.
            OutlinedButton(onClick = onToggle, enabled = !busy) {
                Text(if (user.chatDisabled) "Resume" else "Pause")
            }
        }
    }
}
