package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Opens the person editor with an empty person.
//

internal class SettingsEditorReset(
    private val editor: MutableState<Person?>,
) : () -> Unit {
    override fun invoke() {
        // Six blank strings and an empty list, given by position in Person's constructor order.
        editor.value = Person("", "", "", "", "", "", emptyList())
    }
}
