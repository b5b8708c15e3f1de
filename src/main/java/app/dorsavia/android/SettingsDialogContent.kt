/*
 * Builds the body of the settings dialog: a fixed top bar and optional loading bar, then a
 * scrolling column holding an account card, AI settings, people, connected apps and a sign-out
 * row. The caller owns the form values as MutableState holders. This function reads their current
 * values to pass down, and wraps the holders in setter and action lambdas so child sections write
 * straight back into the caller's state. Every other action is forwarded unchanged to the
 * callbacks the caller supplied.
 */
package app.dorsavia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsDialogContent(
    state: NativeUiState,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
    aiEnabled: MutableState<Boolean>,
    aiMode: MutableState<String>,
    byokModel: MutableState<String>,
    customPrompt: MutableState<String>,
    onRetainOriginalAudio: (Boolean) -> Unit,
    onValidateByokKey: (String, String) -> Unit,
    onClearByokKey: () -> Unit,
    onSaveAiSettings: (Boolean, String, String, String, String) -> Unit,
    onToggleTheme: (Boolean) -> Unit,
    onConnectIntegration: (String) -> Unit,
    onDisconnectIntegration: (String) -> Unit,
    onSaveIntegrationPrompt: (String, String) -> Unit,
    replacementKey: MutableState<String>,
    editor: MutableState<Person?>,
    deleteCandidate: MutableState<Person?>,
    onSignOut: () -> Unit
) {
    Column {
        TopAppBar(
            title = { settingsTitle() },
            actions = { settingsTopBarActions(onRefresh, state, onClose) }
        )
        // The bar appears only while isLoadingSettings is true. It sits outside the scrolling
        // column, so it stays visible under the top bar however far the content is scrolled.
        if (state.isLoadingSettings) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives this column all the height left below the top bar and progress bar.
        // Only this part scrolls, and the bars above it stay fixed.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) { settingsCardContent(state) }
            // AiSettings gets plain values plus change callbacks, not the holders. Each callback
            // is wrapped in remember so the same lambda is reused across recompositions. It is
            // rebuilt only when one of its listed keys changes.
            AiSettings(
                state = state,
                aiEnabled = aiEnabled.value,
                aiMode = aiMode.value,
                byokKey = replacementKey.value,
                byokModel = byokModel.value,
                customPrompt = customPrompt.value,
                onAiEnabledChange = remember(aiEnabled) { aiEnabledSetter(aiEnabled) },
                onModeChange = remember(aiMode) { aiModeSetter(aiMode) },
                onByokKeyChange = remember { replacementKeySetter(replacementKey) },
                onByokModelChange = remember(byokModel) { byokModelSetter(byokModel) },
                onPromptChange = remember(customPrompt) { customPromptSetter(customPrompt) },
                onRetainOriginalAudio = onRetainOriginalAudio,
                onValidateByok = remember(onValidateByokKey, byokModel) { validateKeyAction(onValidateByokKey, replacementKey, byokModel) },
                onClearByok = onClearByokKey,
                onSave = remember(onSaveAiSettings, aiEnabled, aiMode, byokModel, customPrompt) {
                    // The save action is handed the holders themselves, not their values. This
                    // includes replacementKey, which AiSettings shows as the BYOK key.
                    saveAiSettingsAction(onSaveAiSettings, aiEnabled, aiMode, replacementKey, byokModel, customPrompt)
                },
                onToggleTheme = onToggleTheme
            )
            HorizontalDivider()
            // Editing stores the chosen person in editor. Creating and deleting go through helpers
            // that are given the editor and deleteCandidate holders. No editor or confirmation UI
            // is drawn here.
            PeopleSettings(
                state.people,
                onCreate = remember { editorOpener(editor) },
                onEdit = remember { { person: Person -> editor.value = person } },
                onDelete = remember { deleteCandidateSetter(deleteCandidate) }
            )
            HorizontalDivider()
            AppsSettings(
                state,
                onConnect = onConnectIntegration,
                onDisconnect = onDisconnectIntegration,
                onSavePrompt = onSaveIntegrationPrompt
            )
            HorizontalDivider()
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted column takes the free width, which pushes the sign-out button to
                // the row's right edge.
                Column(Modifier.weight(1f)) {
                    // If identity, user or email is null, orEmpty shows an empty string, so the
                    // row keeps its layout.
                    Text(state.identity?.user?.email.orEmpty(), fontWeight = FontWeight.SemiBold)
                }
                TextButton(onClick = onSignOut) { signOutLabel() }
            }
        }
    }
}
