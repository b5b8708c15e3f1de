/*
 * A plain value type holding a user's id, display name and email.
 */
package app.dorsavia.android

data class NativeUser(
    val id: String,
    val name: String,
    val email: String,
)
