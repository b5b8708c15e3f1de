package app.dorsavia.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Tapping outside does nothing: the failed audio must be retried or discarded, and only the
// buttons decide which.
internal val retryDismissAction: () -> Unit = {}

@Composable
internal fun retryConfirmButton(model: NativeViewModel) {
    TextButton({ model.retryTranscription() }) { Text("Retry") }
}

@Composable
internal fun retryDismissButton(model: NativeViewModel) {
    TextButton({ model.discardPendingTranscript() }) { Text("Discard") }
}

@Composable
internal fun retryDialogTitle() {
    Text("Transcription failed")
}

@Composable
internal fun retryDialogText(uiState: State<NativeUiState>) {
    Text(uiState.value.error.orEmpty())
}
