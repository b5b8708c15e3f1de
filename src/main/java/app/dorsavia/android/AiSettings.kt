/*
 * Draws the AI section of settings as a stateless form. Every value arrives as a parameter, and
 * every edit leaves through a callback, so the caller owns the drafts and decides when anything is
 * stored. The private row helpers make a whole row the touch target and carry switch or
 * radio-button semantics for accessibility. SettingsSectionTitle is internal so that other
 * settings sections can share the same heading style. The key and model fields exist only in
 * "byok" mode.
 */
package app.dorsavia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The AI fields edit drafts and are sent together by "Save AI settings"; the audio and theme
 * switches apply at once, so they sit after the save button.
 */
@Composable
fun AiSettings(
    state: NativeUiState,
    aiEnabled: Boolean,
    aiMode: String,
    byokKey: String,
    byokModel: String,
    customPrompt: String,
    onAiEnabledChange: (Boolean) -> Unit,
    onModeChange: (String) -> Unit,
    onByokKeyChange: (String) -> Unit,
    onByokModelChange: (String) -> Unit,
    onPromptChange: (String) -> Unit,
    onRetainOriginalAudio: (Boolean) -> Unit,
    onValidateByok: () -> Unit,
    onClearByok: () -> Unit,
    onSave: () -> Unit,
    onToggleTheme: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsSectionTitle("AI")
        SettingsSwitchRow("AI clean-up", aiEnabled, onAiEnabledChange)
        // selectableGroup tells accessibility services that the two mode rows form one radio
        // group.
        Column(Modifier.selectableGroup()) {
            // aiMode is compared with literal strings. A value other than "system" or "byok"
            // leaves both rows unselected and hides the key fields.
            SettingsModeRow("System", aiMode == "system") { onModeChange("system") }
            SettingsModeRow("Own key", aiMode == "byok") { onModeChange("byok") }
        }
        if (aiMode == "byok") {
            // PasswordVisualTransformation only masks what is drawn. byokKey itself still travels
            // in and out through onByokKeyChange as plain text.
            OutlinedTextField(
                value = byokKey,
                onValueChange = onByokKeyChange,
                label = { Text("API key") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = byokModel,
                onValueChange = onByokModelChange,
                label = { Text("Model") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This only asks the caller to validate. The result comes back later as
                // state.byokValidation and is shown below the fields.
                OutlinedButton(onClick = onValidateByok) { Text("Validate key") }
                // Only a stored key can be removed.
                if (state.hasByokKey) TextButton(onClick = onClearByok) { Text("Remove key") }
            }
        }
        // This sits outside the "byok" block, so a validation message stays visible after the user
        // switches back to "system".
        state.byokValidation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(
            value = customPrompt,
            onValueChange = onPromptChange,
            label = { Text("Custom prompt") },
            modifier = Modifier.fillMaxWidth()
        )
        // The model ignores a save while settings load, so the button says so by being disabled.
        Button(onClick = onSave, enabled = !state.isLoadingSettings) { Text("Save AI settings") }
        // These two read state directly rather than draft parameters. They show the stored values
        // and change through their callbacks at once.
        SettingsSwitchRow("Retain original audio", state.retainOriginalAudio, onRetainOriginalAudio)
        SettingsSwitchRow("Dark theme", state.isDarkTheme, onToggleTheme)
    }
}

@Composable
internal fun SettingsSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * The whole row toggles, so the label is part of the touch target and of the switch's semantics.
 */
@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        // onCheckedChange is null, so the switch takes no clicks of its own. The row's toggleable
        // handles the tap and passes !checked to onChange.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SettingsModeRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This uses the same pattern as the switch row: with onClick null, the row's selectable
        // modifier handles the click and calls onSelect.
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
