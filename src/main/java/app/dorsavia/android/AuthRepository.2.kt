package app.dorsavia.android

import java.net.HttpURLConnection
import org.json.JSONObject

private fun HttpURLConnection.readJsonOrThrow(): JSONObject {
    val body = (if (responseCode in 200..299) {
        inputStream
    } else {
        errorStream
    })?.bufferedReader()?.use { it.readText() }.orEmpty()

    if (responseCode !in 200..299) {
        // Error bodies that are not JSON fall back to the generic status message.
        val message = runCatching {
            JSONObject(body).optString("message")
        }.getOrNull()
        throw ApiHttpException(
            statusCode = responseCode,
            userMessage = message?.takeIf { it.isNotBlank() }
                ?: "Request failed ($responseCode)",
        )
    }

    // A 2xx body that is not a JSON object, including an empty one, is reported as
    // IllegalStateException.
    return runCatching { JSONObject(body) }
        .getOrElse { throw IllegalStateException("The Dorsavia API returned an invalid response") }
}
