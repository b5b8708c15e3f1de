package app.dorsavia.android

/**
 * mode is "people" when only contacts matched, otherwise "notes".
 */
data class SearchResults(
    val mode: String,
    val notes: List<Note>,
    val people: List<Person>,
)
