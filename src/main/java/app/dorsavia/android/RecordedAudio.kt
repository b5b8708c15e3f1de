/*
 * Pairs recorded WAV bytes with their duration in milliseconds.
 */
package app.dorsavia.android

data class RecordedAudio(val wav: ByteArray, val durationMs: Long)
