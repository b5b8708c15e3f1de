package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Writes the edited transcript text into its state.
//

internal class TranscriptEditedSetter(
    private val edited: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Each call replaces the whole text, and Compose readers of this state recompose.
        edited.value = value
    }
}
