/*
 * Binds one person to an edit callback as a no-argument function.
 */
package app.dorsavia.android

internal class PersonEditAction(
    private val onEdit: (Person) -> Unit,
    private val person: Person
) : () -> Unit {
    override fun invoke() {
        onEdit(person)
    }
}
