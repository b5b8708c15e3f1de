package app.dorsavia.android

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lets one token refresh or sign-out run at a time; callers suspend instead of blocking a thread.
 */
class TokenRefreshGate {
    private val mutex = Mutex()

    suspend fun <T> withLock(block: suspend () -> T): T = mutex.withLock { block() }
}
