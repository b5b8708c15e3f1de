/*
 * Reads the editor's text states when invoked and passes `person.copy` with the edited fields to
 * the save callback.
 */
package app.dorsavia.android

import androidx.compose.runtime.MutableState

internal class PersonEditorSaveAction(
    private val onSave: (Person) -> Unit,
    private val person: Person,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val organizationState: MutableState<String>,
    private val aliasesState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Every field is trimmed, but none is checked, so an empty name is passed through as "".
        val name        = nameState.value.trim()
        val email       = emailState.value.trim()
        val phone       = phoneState.value.trim()
        val org         = organizationState.value.trim()
        // Aliases are entered comma-separated, and blanks are dropped. For example, " Bo, ,Bobby "
        // gives ["Bo", "Bobby"], and empty input gives an empty list.
        val aliasesList = aliasesState.value.split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
        onSave(
            person.copy(
                name         = name,
                email        = email,
                phone        = phone,
                organization = org,
                aliases      = aliasesList
            )
        )
    }
}
