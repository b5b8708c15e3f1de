/*
 * Keeps a native sign-in session for an HTTP JSON API by trading credentials or a refresh token
 * for an access/refresh token pair, which is stored as JSON in secureStore and parsed again on
 * each read. accessToken() is the path every authenticated call takes: it returns the stored
 * token, refreshes it near expiry, or drops the session once the refresh window has passed.
 * restore and credentialAuth send that token to the identity endpoint and cache the resulting user
 * in identity, which clear() resets together with the store. Every request goes through
 * jsonRequest and readJsonOrThrow, which turn non-2xx replies into ApiHttpException.
 */
package app.dorsavia.android

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthRepository(
    private val context: Context,
    private val apiBaseUrl: String,
    private val secureStore: SecureTokenStore,
) {
    private val refreshGate = TokenRefreshGate()
    @Volatile private var identity: NativeIdentity? = null

    suspend fun restore(): NativeIdentity? = withContext(Dispatchers.IO) {
        val accessToken = accessToken() ?: return@withContext null
        // A failure that isTransientNetworkFailure rejects wipes the stored session, while other
        // failures keep the tokens for a later retry; identity becomes null in both cases because
        // getOrNull() returns null.
        val restored = runCatching { requestIdentity(accessToken) }
        restored.exceptionOrNull()?.let { error ->
            if (!isTransientNetworkFailure(error)) clear()
        }
        restored.getOrNull().also { identity = it }
    }

    fun currentIdentity(): NativeIdentity? = identity

    internal fun hasStoredSession(): Boolean = tokenPair() != null

    suspend fun signIn(email: String, password: String): NativeIdentity = credentialAuth(
        "/api/native-auth/sign-in",
        JSONObject().put("email", email.trim()).put("password", password),
    )

    suspend fun signUp(
        name: String,
        email: String,
        password: String,
        timezone: String,
    ): NativeIdentity = credentialAuth(
        "/api/native-auth/sign-up",
        JSONObject().put("name", name.trim()).put("email", email.trim()).put("password", password).put("timezone", timezone),
    )

    private suspend fun credentialAuth(path: String, body: JSONObject): NativeIdentity = withContext(Dispatchers.IO) {
        // If the credential request itself throws, nothing is stored or cleared and the exception
        // reaches the caller.
        persistTokens(jsonRequest(path, "POST", body))
        // The !! relies on persistTokens having just stored a pair. If the identity call fails,
        // clear() removes the new tokens so no half-finished sign-in remains, and getOrThrow
        // rethrows the error.
        val restored = runCatching { requestIdentity(tokenPair()!!.accessToken) }
        if (restored.isFailure) clear()
        restored.getOrThrow().also { identity = it }
    }

    suspend fun accessToken(): String? = withContext(Dispatchers.IO) {
        val pair = tokenPair() ?: return@withContext null
        // Refresh slightly before the access token actually expires.
        if (pair.expiresAt > System.currentTimeMillis() + 30_000) return@withContext pair.accessToken
        // With expiresAt = now + 20_000, the check above fails because 20_000 is not above 30_000,
        // so execution reaches this point and a refresh is attempted unless the refresh token has
        // also expired.
        if (pair.refreshExpiresAt <= System.currentTimeMillis()) {
            clear()
            return@withContext null
        }
        refreshGate.withLock {
            // Re-check under the lock: another caller may already have refreshed.
            val current = tokenPair() ?: return@withLock null
            if (current.expiresAt > System.currentTimeMillis() + 30_000) return@withLock current.accessToken
            if (current.refreshExpiresAt <= System.currentTimeMillis()) {
                clear()
                return@withLock null
            }
            val refreshed = runCatching {
                persistTokens(
                    jsonRequest(
                        "/api/native-auth/refresh",
                        "POST",
                        JSONObject().put("refreshToken", current.refreshToken),
                    )
                )
                // persistTokens throws on a reply missing a field, so this check only guards the
                // stored pair reading back as null.
                checkNotNull(tokenPair()?.accessToken) { "Token refresh returned no access token" }
            }
            refreshed.exceptionOrNull()?.let { error ->
                // Only drop the session if the stored refresh token is still the one that failed.
                if (!isTransientNetworkFailure(error) && tokenPair()?.refreshToken == current.refreshToken) clear()
                // Every failure, transient ones included, yields null, so the caller gets no token
                // for this call.
                return@withLock null
            }
            refreshed.getOrNull()
        }
    }

    suspend fun signOut() = withContext(Dispatchers.IO) {
        // Runs under the same gate as the refresh, so a revoke cannot overlap a pair being
        // replaced. A failed revoke is swallowed and the local session is still cleared.
        refreshGate.withLock {
            tokenPair()?.let { pair ->
                runCatching {
                    jsonRequest(
                        "/api/native-auth/revoke",
                        "POST",
                        JSONObject().put("refreshToken", pair.refreshToken),
                    )
                }
            }
            clear()
        }
    }

    private fun clear() {
        identity = null
        secureStore.clear()
    }

    /**
     * Stored text that is missing, not JSON, or lacking a field all yield null, which callers
     * treat as no session. The bad entry itself is left in the store.
     */
    private fun tokenPair(): TokenPair? {
        val raw = secureStore.get(TOKEN_KEY) ?: return null
        return runCatching {
            JSONObject(raw).let {
                TokenPair(
                    accessToken = it.getString("accessToken"),
                    refreshToken = it.getString("refreshToken"),
                    expiresAt = it.getLong("expiresAt"),
                    refreshExpiresAt = it.getLong("refreshExpiresAt"),
                )
            }
        }.getOrNull()
    }

    /**
     * expiresIn and refreshExpiresIn are seconds: with now = 1_000_000 and expiresIn = 900,
     * expiresAt is 1_900_000 ms. A missing field throws before anything is written.
     */
    private fun persistTokens(payload: JSONObject) {
        val now = System.currentTimeMillis()
        val value = JSONObject()
            .put("accessToken", payload.getString("accessToken"))
            .put("refreshToken", payload.getString("refreshToken"))
            .put("expiresAt", now + payload.getLong("expiresIn") * 1_000)
            .put("refreshExpiresAt", now + payload.getLong("refreshExpiresIn") * 1_000)
        secureStore.put(TOKEN_KEY, value.toString())
    }

    private fun requestIdentity(accessToken: String): NativeIdentity {
        val payload = jsonRequest("/api/native-auth/me", "GET", null, accessToken)
        val user = payload.getJSONObject("user")
        return NativeIdentity(
            NativeUser(
                id = user.getString("id"),
                name = user.optString("name"),
                email = user.getString("email"),
            ),
        )
    }

    private fun jsonRequest(
        path: String,
        method: String,
        body: JSONObject?,
        accessToken: String? = null,
    ): JSONObject {
        // trimEnd prevents a double slash when apiBaseUrl ends in '/', because every path starts
        // with one.
        val connection = (URL("${apiBaseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds.
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        return connection.readJsonOrThrow()
    }

    companion object {
        private const val TOKEN_KEY = "token_pair"
    }
}

private fun HttpURLConnection.readJsonOrThrow(): JSONObject {
    val body = (if (responseCode in 200..299) {
        inputStream
    } else {
        errorStream
    })?.bufferedReader()?.use { it.readText() }.orEmpty()

    if (responseCode !in 200..299) {
        // A body that is not JSON, or has a blank message, falls back to text such as "Request
        // failed (401)".
        val message = runCatching {
            JSONObject(body).optString("message")
        }.getOrNull()
        throw ApiHttpException(
            statusCode = responseCode,
            message = message?.takeIf { it.isNotBlank() }
                ?: "Request failed ($responseCode)",
        )
    }

    // A 2xx body that is not a JSON object, including an empty one, raises IllegalStateException.
    return runCatching { JSONObject(body) }
        .getOrElse { throw IllegalStateException("The Dorsavia API returned an invalid response") }
}
