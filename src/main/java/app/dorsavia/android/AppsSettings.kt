/*
 * Lists each integration from the UI state with a Connect or Disconnect button and a field for
 * that app's instructions. The buttons only report the provider, or the provider and draft text,
 * to the caller. The connected flag and the stored prompts come back later through state. Each
 * provider keeps its own local draft, seeded from state.integrationPrompts.
 */
package app.dorsavia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AppsSettings(
    state: NativeUiState,
    onConnect: (String) -> Unit,
    onDisconnect: (String) -> Unit,
    onSavePrompt: (String, String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsSectionTitle("Connected apps")
        // An empty list shows only this line, and the forEach below then draws nothing.
        if (state.integrations.isEmpty()) Text("No connected apps", style = MaterialTheme.typography.bodySmall)
        state.integrations.forEach { integration ->
            val provider = integration.provider
            // Keyed by provider so each draft stays with its app if the list order changes.
            key(provider) {
                // A provider with no stored prompt starts from an empty draft.
                val saved = state.integrationPrompts[provider].orEmpty()
                // Re-seeded when the stored instructions change, e.g. after a save or reload.
                val prompt = remember(saved) { mutableStateOf(saved) }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(provider, fontWeight = FontWeight.SemiBold)
                        // The workspace name is shown only for a connected app whose name is not
                        // blank.
                        if (integration.connected && integration.workspaceName.isNotBlank()) {
                            Text(integration.workspaceName, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (integration.connected) {
                        OutlinedButton(onClick = { onDisconnect(provider) }) { Text("Disconnect") }
                    } else {
                        Button(onClick = { onConnect(provider) }) { Text("Connect") }
                    }
                }
                OutlinedTextField(
                    value = prompt.value,
                    onValueChange = { prompt.value = it },
                    label = { Text("$provider instructions") },
                    modifier = Modifier.fillMaxWidth()
                )
                // This sends the current draft and does not clear it. The field keeps the draft
                // until the stored prompt in state changes to a different string.
                TextButton(onClick = { onSavePrompt(provider, prompt.value) }) { Text("Save instructions") }
            }
        }
    }
}
