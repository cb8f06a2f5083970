/*
 * Collects the admin API key and server URL and hands both to MainViewModel.login when the button
 * is pressed. Both fields are local saveable state, and any error from the view model's state is
 * shown above the button.
 */
package online.selvovel.balab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import online.selvovel.balab.MainViewModel
import online.selvovel.balab.UiState

/** Admin API key and server URL; the view model checks the key and stores both. */
@Composable
fun LoginScreen(state: UiState, vm: MainViewModel) {
    // The key is not restored from the view model; it starts empty and survives only configuration
    // changes.
    var key by rememberSaveable { mutableStateOf("") }
    // Seeded from state.baseUrl on the first composition only, so a later change to baseUrl does
    // not overwrite what the user typed.
    var url by rememberSaveable { mutableStateOf(state.baseUrl) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("BALAB admin", style = MaterialTheme.typography.headlineSmall)
        // PasswordVisualTransformation only masks what is displayed; the state still holds the
        // plain key.
        OutlinedTextField(
            value = key, onValueChange = { key = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Admin API key") },
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            value = url, onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Server URL") },
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The values are passed exactly as typed, without trimming.
        Button(onClick = { vm.login(key, url) }, modifier = Modifier.fillMaxWidth()) { Text("Log in") }
    }
}
