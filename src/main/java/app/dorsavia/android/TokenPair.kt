package app.dorsavia.android

/**
 * The stored session: both tokens with their expiry times in epoch milliseconds.
 */
internal data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val refreshExpiresAt: Long,
)
