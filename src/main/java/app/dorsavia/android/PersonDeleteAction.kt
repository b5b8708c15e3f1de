/*
 * Binds one person to a delete callback as a no-argument function.
 */
package app.dorsavia.android

internal class PersonDeleteAction(
    private val onDelete: (Person) -> Unit,
    private val person: Person
) : () -> Unit {
    override fun invoke() {
        onDelete(person)
    }
}
