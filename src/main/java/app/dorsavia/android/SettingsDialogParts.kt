/*
 * Supplies the settings dialog's small pieces: composables for its title, its refresh and close
 * buttons, its account card and the sign-out label, plus factories that turn MutableState drafts
 * into the callbacks its fields and buttons call. The lambda setters write straight into one draft
 * each. The validate and save factories hand the draft state objects themselves, not their current
 * values, to action classes together with the caller's callback, so those classes can read
 * whatever the fields hold when the button is pressed.
 */
package app.dorsavia.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun settingsTitle() {
    Text("Settings")
}

@Composable
internal fun settingsTopBarActions(onRefresh: () -> Unit, state: NativeUiState, onClose: () -> Unit) {
    // A second refresh while one runs would only race the first.
    IconButton(onClick = onRefresh, enabled = !state.isLoadingSettings) {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
    }
    IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close") }
}

@Composable
internal fun settingsCardContent(state: NativeUiState) {
    Column(Modifier.padding(16.dp)) {
        // identity and user can both be null, so orEmpty renders an empty line instead of the text
        // "null".
        Text(state.identity?.user?.name.orEmpty(), fontWeight = FontWeight.SemiBold)
        Text(state.identity?.user?.email.orEmpty(), style = MaterialTheme.typography.bodySmall)
        Text(state.status, style = MaterialTheme.typography.bodySmall)
        // The error line exists only while state.error is non-null, so clearing the error removes
        // it.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun signOutLabel() {
    Text("Sign out")
}

// Each setter only writes its draft; nothing is sent until the matching save action runs.
internal fun aiEnabledSetter(state: MutableState<Boolean>): (Boolean) -> Unit = { state.value = it }

internal fun aiModeSetter(state: MutableState<String>): (String) -> Unit = { state.value = it }

internal fun replacementKeySetter(state: MutableState<String>): (String) -> Unit = { state.value = it }

internal fun byokModelSetter(state: MutableState<String>): (String) -> Unit = { state.value = it }

/**
 * SettingsCustomPromptSetter is returned where a (String) -> Unit is declared, so that class must
 * itself be usable as this function type.
 */
internal fun customPromptSetter(state: MutableState<String>): (String) -> Unit = SettingsCustomPromptSetter(state)

/**
 * onValidate takes two Strings, and the two drafts it is built from are the replacement key and
 * the BYOK model.
 */
internal fun validateKeyAction(
    onValidate: (String, String) -> Unit,
    replacementKey: MutableState<String>,
    byokModel: MutableState<String>
): () -> Unit = SettingsByokValidateAction(onValidate, replacementKey, byokModel)

/**
 * onSave's shape is one Boolean followed by four Strings, matching the one Boolean draft and the
 * four String drafts handed over here.
 */
internal fun saveAiSettingsAction(
    onSave: (Boolean, String, String, String, String) -> Unit,
    aiEnabled: MutableState<Boolean>,
    aiMode: MutableState<String>,
    replacementKey: MutableState<String>,
    byokModel: MutableState<String>,
    customPrompt: MutableState<String>
): () -> Unit = SettingsSaveAiAction(onSave, aiEnabled, aiMode, replacementKey, byokModel, customPrompt)

internal fun editorOpener(editor: MutableState<Person?>): () -> Unit = SettingsEditorReset(editor)

// Only marks the person; deletion waits for the confirmation dialog.
internal fun deleteCandidateSetter(deleteCandidate: MutableState<Person?>): (Person) -> Unit = { deleteCandidate.value = it }
