/*
 * Transcribed text with optional source, model, language and word-count metadata.
 */
package app.dorsavia.android

data class TranscriptionResult(
    val text: String,
    val source: String?,
    val model: String?,
    val language: String?,
    val wordCount: Int?,
)
