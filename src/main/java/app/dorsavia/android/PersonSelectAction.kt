/*
 * Binds one person to the edit callback, used for selection.
 */
package app.dorsavia.android

internal class PersonSelectAction(
    private val onEdit: (Person) -> Unit,
    private val person: Person
) : () -> Unit {
    override fun invoke() {
        onEdit(person)
    }
}
