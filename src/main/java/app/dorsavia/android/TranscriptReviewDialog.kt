/*
 * Shows a recorded transcript in an editable dialog before it is kept. The two action factories
 * bind the dialog's callbacks to NativeViewModel: dismissing discards the pending transcript, and
 * confirming submits the edited text.
 */
package app.dorsavia.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun transcriptReviewDismissAction(model: NativeViewModel): () -> Unit = { model.discardPendingTranscript() }

internal fun transcriptReviewConfirmAction(model: NativeViewModel): (String) -> Unit = { model.submitPendingTranscript(it) }

@Composable
fun TranscriptReviewDialog(transcript: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Keyed on the transcript so a new recording replaces any edits left from the previous one.
    val edited = remember(transcript) { mutableStateOf(transcript) }
    // The outside tap or back press and the Discard button both call onDismiss, so either one
    // discards. The remembered setter and submit objects are rebuilt only when their keys change,
    // and edited itself changes with transcript.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Review note") },
        text = {
            OutlinedTextField(
                edited.value, remember(edited) { TranscriptEditedSetter(edited) }, Modifier.fillMaxWidth(),
                label = { Text("Note") }, minLines = 3
            )
        },
        confirmButton = { TextButton(remember(onConfirm, edited) { TranscriptSubmitAction(onConfirm, edited) }) { Text("Save") } },
        dismissButton = { TextButton(onDismiss) { Text("Discard") } }
    )
}
