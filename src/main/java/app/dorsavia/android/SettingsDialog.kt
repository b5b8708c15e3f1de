package app.dorsavia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Full-screen settings. The AI fields are drafts seeded from the state and keyed on its values,
 * so a reload or a save re-seeds them while unsaved edits survive unrelated recompositions.
 */
@Composable
fun SettingsDialog(model: NativeViewModel, uiState: NativeUiState, onDismiss: () -> Unit) {
    val aiEnabled = remember(uiState.aiEnabled) { mutableStateOf(uiState.aiEnabled) }
    val aiMode = remember(uiState.aiMode) { mutableStateOf(uiState.aiMode) }
    val byokModel = remember(uiState.byokModel) { mutableStateOf(uiState.byokModel) }
    val customPrompt = remember(uiState.customSystemPrompt) { mutableStateOf(uiState.customSystemPrompt) }
    val replacementKey = remember { mutableStateOf("") }
    // A saved key must not stay in the field, so each successful key save empties it. The holder
    // itself stays, because SettingsDialogContent remembers its callbacks against it.
    LaunchedEffect(uiState.keySaveVersion) { replacementKey.value = "" }
    val editor = remember { mutableStateOf<Person?>(null) }
    val deleteCandidate = remember { mutableStateOf<Person?>(null) }
    // Platform width would leave margins around the dialog; settings take the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            SettingsDialogContent(
                state = uiState,
                onRefresh = model::refreshSettings,
                onClose = onDismiss,
                aiEnabled = aiEnabled,
                aiMode = aiMode,
                byokModel = byokModel,
                customPrompt = customPrompt,
                onRetainOriginalAudio = model::setRetainOriginalAudio,
                onValidateByokKey = model::validateByokKey,
                onClearByokKey = model::clearByokKey,
                onSaveAiSettings = model::saveAiSettings,
                onToggleTheme = model::setDarkTheme,
                onConnectIntegration = model::connectIntegration,
                onDisconnectIntegration = model::disconnectIntegration,
                onSaveIntegrationPrompt = model::saveIntegrationPrompt,
                replacementKey = replacementKey,
                editor = editor,
                deleteCandidate = deleteCandidate,
                onSignOut = {
                    // The model refuses sign-out during a capture; closing then would hide that
                    // nothing happened.
                    val refused = uiState.isCaptureBusy || uiState.isRecording
                    model.signOut()
                    if (!refused) onDismiss()
                }
            )
        }
        editor.value?.let { person ->
            PersonEditorDialog(person, onSave = { model.savePerson(it); editor.value = null }, onDismiss = { editor.value = null })
        }
        deleteCandidate.value?.let { person ->
            AlertDialog(
                onDismissRequest = SettingsDeleteCancelAction(deleteCandidate),
                title = { Text("Delete ${person.name}?") },
                confirmButton = {
                    TextButton(onClick = SettingsDeleteConfirmAction(model::deletePerson, person, deleteCandidate)) { Text("Delete") }
                },
                dismissButton = { TextButton(onClick = SettingsDeleteCancelAction(deleteCandidate)) { Text("Cancel") } }
            )
        }
    }
}

/**
 * The fields are remembered per person, so opening another contact starts from that contact's
 * values instead of the previous draft.
 */
@Composable
private fun PersonEditorDialog(person: Person, onSave: (Person) -> Unit, onDismiss: () -> Unit) {
    val name = remember(person) { mutableStateOf(person.name) }
    val email = remember(person) { mutableStateOf(person.email) }
    val phone = remember(person) { mutableStateOf(person.phone) }
    val organization = remember(person) { mutableStateOf(person.organization) }
    val aliases = remember(person) { mutableStateOf(person.aliases.joinToString(", ")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        // A blank id means the person has not been stored yet.
        title = { Text(if (person.id.isBlank()) "New contact" else "Edit contact") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PersonField("Name", name)
                PersonField("Email", email)
                PersonField("Phone", phone)
                PersonField("Organization", organization)
                PersonField("Aliases", aliases)
            }
        },
        confirmButton = {
            TextButton(onClick = PersonEditorSaveAction(onSave, person, name, email, phone, organization, aliases)) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun PersonField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** Closing only flips the flag; the dialog leaves composition with it and drops its drafts. */
internal fun settingsDismissAction(settingsOpen: MutableState<Boolean>): () -> Unit = { settingsOpen.value = false }
