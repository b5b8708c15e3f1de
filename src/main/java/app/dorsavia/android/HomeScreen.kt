/*
 * The main screen and the click handlers built for it. The three action builders return lambdas
 * that read the view model state when they are clicked, not when they are built. HomeScreen itself
 * is stateless: it draws the status, an error line with Retry, the search field, either the notes
 * or the search results, and a recording timer, all from NativeUiState. It only calls back on
 * input. Note dates are shown in the device's zone and locale, and fall back to the raw text.
 */
package app.dorsavia.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The returned lambda reads uiState on each click, so it always acts on the latest state rather
 * than the state when it was built.
 */
internal fun homeMicAction(
    model: NativeViewModel,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    uiState: State<NativeUiState>
): () -> Unit = {
    // Re-checked here too, because the state copy may lag a grant made outside the app.
    val granted = uiState.value.micGranted || ContextCompat.checkSelfPermission(
        model.getApplication(), Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    // Stopping never needs the permission, so a recording can always be ended.
    if (granted || uiState.value.isRecording) model.onRecordButton()
    else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

/**
 * This opens the dialog and reloads settings together, so the dialog's drafts re-seed from fresh
 * values when they arrive.
 */
internal fun homeSettingsAction(model: NativeViewModel, settingsOpen: MutableState<Boolean>): () -> Unit = {
    settingsOpen.value = true
    model.refreshSettings()
}

internal fun homeRetryAction(model: NativeViewModel, uiState: State<NativeUiState>): () -> Unit = {
    // The list on screen is the search result while a query is active, so that is what reloads.
    val query = uiState.value.searchQuery
    if (query.isNotBlank()) model.search(query, immediate = true) else model.refreshNotes()
}

/**
 * This uses a medium-length date and a short time in the default locale.
 */
private val noteDateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)

/**
 * Instant.parse accepts only an ISO-8601 instant with a zone designator. Any text it rejects is
 * shown unchanged rather than failing the card.
 */
private fun noteDate(createdAt: String): String = runCatching {
    noteDateFormat.format(Instant.parse(createdAt).atZone(ZoneId.systemDefault()))
}.getOrDefault(createdAt)

@Composable
fun HomeScreen(
    state: NativeUiState,
    onRecord: () -> Unit,
    onSearch: (String) -> Unit,
    onTypeNote: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetryList: () -> Unit
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Dorsavia", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            IconButton(onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "Settings") }
        }
        Text(state.status, style = MaterialTheme.typography.bodySmall)
        // A failed transcription has its own dialog with the error and a Retry, so the screen
        // leaves both to it rather than showing them twice.
        if (!state.canRetryTranscription) state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            // Retry is hidden while a load is running, so the user cannot start a second reload on
            // top of it.
            if (!state.isLoading) TextButton(onRetryList) { Text("Retry") }
        }
        // Every keystroke goes to onSearch. The field shows state.searchQuery, so its text changes
        // only once the model updates that state.
        OutlinedTextField(
            state.searchQuery, onSearch, Modifier.fillMaxWidth(),
            label = { Text("Search") }, singleLine = true,
            trailingIcon = if (state.isSearching) ({ CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) }) else null
        )
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank query picks between the empty message and the notes list. With a query,
            // searchMode "people" shows contacts and any other mode shows matching notes. Empty
            // results show an empty list with no message.
            when {
                state.searchQuery.isBlank() && state.notes.isEmpty() -> item { Text("No notes yet") }
                // Unkeyed, so the list keeps its place by index and a new note shows at the top.
                state.searchQuery.isBlank() -> items(state.notes) { NoteCard(it) }
                // Keyed by id, so the ids must be unique within the results, because LazyColumn
                // rejects duplicate keys.
                state.searchMode == "people" -> items(state.searchPeople, key = Person::id) { person ->
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(person.name, style = MaterialTheme.typography.titleSmall)
                        Text(person.email, style = MaterialTheme.typography.bodySmall)
                    }
                }
                else -> items(state.searchNotes, key = Note::id) { NoteCard(it) }
            }
        }
        if (state.isRecording) {
            // The amplitude is clamped to the indicator's 0 to 1 range. The lambda form reads it
            // when drawing rather than at composition.
            LinearProgressIndicator({ state.amplitude.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
            // For example, durationMs 75500 gives 75 seconds, which prints as "1:15".
            val seconds = state.durationMs / 1000
            Text("%d:%02d".format(seconds / 60, seconds % 60))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button both starts and stops. It is disabled in both roles while the capture is
            // busy.
            Button(onRecord, Modifier.weight(1f), enabled = !state.isCaptureBusy) {
                Text(if (state.isRecording) "Stop" else "Record")
            }
            OutlinedButton(onTypeNote, Modifier.weight(1f)) { Text("Type a note") }
        }
    }
}

@Composable
private fun NoteCard(note: Note) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(note.cleanedContent)
            if (note.tags.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                note.tags.forEach { Text("#$it", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium) }
            }
            // The label is pluralised: 1 gives "1 action" and 3 gives "3 actions". Zero hides the
            // line.
            if (note.actionCount > 0) {
                Text(if (note.actionCount == 1) "1 action" else "${note.actionCount} actions", style = MaterialTheme.typography.labelMedium)
            }
            Text(noteDate(note.createdAt), style = MaterialTheme.typography.bodySmall)
        }
    }
}
