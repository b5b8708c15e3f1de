package app.dorsavia.android

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// Walks the cause chain looking for a failure worth retrying later.
fun isTransientNetworkFailure(error: Throwable): Boolean =
    generateSequence(error) { it.cause }.any { current ->
        when {
            // Only these HTTP statuses count as transient. Other statuses fall through and stay
            // non-retryable unless another cause matches.
            current is ApiHttpException &&
                current.statusCode in setOf(408, 409, 425, 429, 500, 502, 503, 504) -> true
            current is IOException && current !is ApiHttpException -> true
            current is SocketTimeoutException ||
                current is UnknownHostException ||
                current is ConnectException -> true
            else -> false
        }
    }
