/*
 * Contact record with an id, contact details, phonetic code and aliases.
 */
package app.dorsavia.android

data class Person(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val organization: String,
    val phoneticCode: String,
    val aliases: List<String>
)
