package app.dorsavia.android

object OfflineQueuePolicy {
    const val MAX_ATTEMPTS = 8

    // Exponential backoff starting at 15 s, capped at 30 min.
    fun backoffMillis(attempt: Int): Long {
        // Clamping at 7 keeps the shift small: 15 s × 128 = 32 min, which is capped to 30 min.
        val exponent = attempt.coerceIn(0, 7)
        return (15_000L * (1L shl exponent)).coerceAtMost(30L * 60_000L)
    }
}
