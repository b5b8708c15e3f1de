package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Deletes the person and clears the pending delete candidate.
//

internal class SettingsDeleteConfirmAction(
    private val onDeletePerson: (String) -> Unit,
    private val person: Person,
    private val deleteCandidate: MutableState<Person?>,
) : () -> Unit {
    override fun invoke() {
        // Deletion runs before clearing. If onDeletePerson throws, the candidate stays set.
        onDeletePerson(person.id)
        deleteCandidate.value = null
    }
}
