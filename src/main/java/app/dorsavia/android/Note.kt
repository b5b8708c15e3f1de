package app.dorsavia.android

/**
 * createdAt is the API's timestamp text, kept as sent.
 */
data class Note(
    val id: String,
    val rawTranscript: String,
    val cleanedContent: String,
    val createdAt: String,
    val actionCount: Int,
    val tags: List<String>,
)
