/*
 * Reads the shared edited state only when invoked, so the callback gets the text as it stands
 * then.
 */
package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Submits the edited transcript text.
//

internal class TranscriptSubmitAction(
    private val onSubmit: (String) -> Unit,
    private val edited: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSubmit(edited.value)
    }
}
