/*
 * Talks to the app's JSON HTTP backend and turns its replies into the app's model types. Each
 * public call runs on the IO dispatcher, takes a bearer token from the AuthRepository and opens a
 * fresh HttpURLConnection through connection(). JSON calls go through request(), while the two
 * audio uploads write their own multipart bodies. Every reply passes through readJsonOrThrow, so a
 * non-2xx status surfaces as ApiHttpException before any parser runs. The private parsers tolerate
 * missing fields and fall back to empty strings, empty lists or fixed defaults.
 */
package app.dorsavia.android

import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and elements that are not objects are skipped rather than
 * failing the whole list. Only the number of actions is kept, not their contents.
 */
private fun JSONArray?.toNotes(): List<Note> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val actionCount = item.optJSONArray("actions")?.length() ?: 0
            val metadata = item.optJSONObject("metadata")
            // Tags come from both metadata topics and tags, de-duplicated case-insensitively.
            val tags = buildList {
                for (property in listOf("topics", "tags")) {
                    // A missing metadata object or a missing list moves on to the next property
                    // rather than ending the loop.
                    val values = metadata?.optJSONArray(property) ?: continue
                    for (tagIndex in 0 until values.length()) {
                        // Each value is trimmed and loses one leading #, and empty results are
                        // dropped. For example, topics ["#Work", " "] and tags ["work", "Home"]
                        // give ["Work", "Home"], because distinctBy keeps the first spelling it
                        // sees.
                        values.optString(tagIndex)
                            .trim()
                            .removePrefix("#")
                            .takeIf(String::isNotEmpty)
                            ?.let(::add)
                    }
                }
            }.distinctBy { it.lowercase() }
            // cleanedContent falls back to the raw transcript when it is absent or blank, so it is
            // empty only when both fields are.
            add(
                Note(
                    id = item.optString("id"),
                    rawTranscript = item.optString("rawTranscript"),
                    cleanedContent = item.optString("cleanedContent").takeIf(String::isNotBlank) ?: item.optString("rawTranscript"),
                    createdAt = item.optString("createdAt"),
                    actionCount = actionCount,
                    tags = tags,
                ),
            )
        }
    }
}

/**
 * Follows the same rules as toNotes: a null array gives an empty list, and non-object elements are
 * dropped.
 */
private fun JSONArray?.toPeople(): List<Person> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            add(item.toPerson())
        }
    }
}

/**
 * Missing string fields become empty strings. Aliases keep their spacing, but blank entries are
 * dropped, and a missing aliases array gives an empty list.
 */
private fun JSONObject.toPerson(): Person =
    Person(
        id = optString("id"),
        name = optString("name"),
        email = optString("email"),
        phone = optString("phone"),
        organization = optString("organization"),
        phoneticCode = optString("phoneticCode"),
        aliases = optJSONArray("aliases")?.let { values ->
            buildList {
                for (index in 0 until values.length()) {
                    values.optString(index)
                        .takeIf(String::isNotBlank)
                        ?.let(::add)
                }
            }
        }.orEmpty(),
    )

/**
 * Normalizes server settings so callers see only known values. aiMode is "byok" only on an exact
 * match and "system" otherwise, so "BYOK" becomes "system". A byokModel without a slash is
 * replaced by the default id. aiEnabled defaults to true, and the other flags default to false.
 */
private fun JSONObject.toRemoteSettings(): RemoteSettings =
    RemoteSettings(
        aiEnabled = optBoolean("aiEnabled", true),
        aiMode = optString("aiMode", "system").let { if (it == "byok") "byok" else "system" },
        byokModel = optString("byokModel", "anthropic/claude-sonnet-5-5").let { model ->
            if ("/" in model) model else "anthropic/claude-sonnet-5-5"
        },
        hasByokKey = optBoolean("hasByokKey", false),
        customSystemPrompt = optString("customSystemPrompt", ""),
        integrationPrompts = optJSONObject("integrationPrompts")?.toStringMap() ?: runCatching {
            // integrationPrompts may arrive as a nested object or as a JSON-encoded string. A
            // missing value parses as "{}", and a string that fails to parse yields an empty map
            // instead of failing the whole settings load.
            JSONObject(optString("integrationPrompts", "{}")).toStringMap()
        }.getOrDefault(emptyMap()),
        retainOriginalAudio = optBoolean("retainOriginalAudio", false),
        darkTheme = optBoolean("darkTheme", false),
    )

/**
 * Keeps each key whose trimmed value is non-empty and stores that value trimmed, so {"a": " x ",
 * "b": ""} gives {a=x}.
 */
private fun JSONObject.toStringMap(): Map<String, String> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            optString(key, "").trim().takeIf(String::isNotEmpty)?.let { put(key, it) }
        }
    }

/**
 * Reads the success stream or the error stream depending on the status, and a missing error stream
 * reads as an empty body. On a non-2xx status the message field of a JSON error body is used,
 * otherwise a fallback such as "Request failed (503)". A 2xx body that is empty or not a JSON
 * object makes the JSONObject constructor throw JSONException.
 */
private fun HttpURLConnection.readJsonOrThrow(): JSONObject {
    val body = (if (responseCode in 200..299) {
        inputStream
    } else {
        errorStream
    })?.bufferedReader()?.use { it.readText() }.orEmpty()

    if (responseCode !in 200..299) {
        // runCatching handles error bodies that are empty or plain text, so a parse error never
        // hides the HTTP error.
        val message = runCatching {
            JSONObject(body).optString("message")
        }.getOrNull()
        throw ApiHttpException(
            statusCode = responseCode,
            message = message?.takeIf { it.isNotBlank() }
                ?: "Request failed ($responseCode)",
        )
    }

    return JSONObject(body)
}

/**
 * Accepts only a transcript whose source is exactly "deepgram". Any other source, or text that is
 * empty after trimming, throws IllegalStateException through error(), so callers never receive an
 * empty transcript.
 */
fun deepgramTranscript(source: String?, text: String): String {
    if (source != "deepgram") error("Expected a Deepgram transcription")
    return text.trim().takeIf(String::isNotEmpty) ?: error("No audio detected")
}

/**
 * Holds only the base URL and the token source. Each call builds its own connection and reads its
 * own reply.
 */
class NativeApi(private val baseUrl: String, private val auth: AuthRepository) {
    suspend fun notes(): List<Note> = withContext(Dispatchers.IO) {
        // A reply without a notes array yields an empty list rather than an error.
        request("/api/notes", "GET").optJSONArray("notes").toNotes()
    }

    suspend fun people(): List<Person> = withContext(Dispatchers.IO) {
        request("/api/people", "GET").optJSONArray("people").toPeople()
    }

    suspend fun search(query: String): SearchResults = withContext(Dispatchers.IO) {
        // The query is trimmed and form-encoded, so "  team lunch " is sent as q=team+lunch.
        val encoded = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val body = request("/api/search?q=$encoded", "GET")
        // mode defaults to "notes" when the server omits it, and missing result arrays become
        // empty lists.
        SearchResults(
            mode = body.optString("mode", "notes"),
            notes = body.optJSONArray("notes").toNotes(),
            people = body.optJSONArray("people").toPeople(),
        )
    }

    suspend fun settings(): RemoteSettings = withContext(Dispatchers.IO) {
        // Unlike the list calls, getJSONObject throws JSONException when settings is missing, so a
        // malformed reply fails instead of yielding defaults.
        request("/api/native-settings", "GET").getJSONObject("settings").toRemoteSettings()
    }

    suspend fun saveSettings(settings: RemoteSettings): RemoteSettings = withContext(Dispatchers.IO) {
        // hasByokKey is not sent. It is only read back from the reply, which is normalized the
        // same way as in settings().
        val body = JSONObject().apply {
            put("aiEnabled", settings.aiEnabled)
            put("aiMode", settings.aiMode)
            put("byokModel", settings.byokModel)
            put("customSystemPrompt", settings.customSystemPrompt)
            put("integrationPrompts", JSONObject().apply {
                settings.integrationPrompts.forEach { (provider, prompt) -> put(provider, prompt) }
            })
            put("retainOriginalAudio", settings.retainOriginalAudio)
            put("darkTheme", settings.darkTheme)
        }
        request("/api/native-settings", "PUT", body).getJSONObject("settings").toRemoteSettings()
    }

    suspend fun saveAccountKey(apiKey: String): List<String> = withContext(Dispatchers.IO) {
        // The key is trimmed before it is sent, and the reply's models list is returned.
        val body = request("/api/ai/key", "PUT", JSONObject().put("apiKey", apiKey.trim()))
        val array = body.optJSONArray("models")
        // When models is absent the size is 0, so the lambda and its !! never run.
        List(array?.length() ?: 0) { array!!.optString(it) }
    }

    suspend fun removeAccountKey() {
        withContext(Dispatchers.IO) {
            // The reply is parsed only so that error statuses throw.
            request("/api/ai/key", "DELETE")
        }
    }

    suspend fun savePerson(person: Person): Person = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("name", person.name)
            put("email", person.email)
            put("phone", person.phone)
            put("organization", person.organization)
            put("aliases", JSONArray(person.aliases))
        }
        // A blank id means a new person, created with POST; otherwise the record at its id path is
        // updated with PUT. phoneticCode is not sent, and the returned Person comes from the
        // server's reply.
        val path = if (person.id.isBlank()) "/api/people" else "/api/people/${person.id}"
        val method = if (person.id.isBlank()) "POST" else "PUT"
        request(path, method, body).getJSONObject("person").toPerson()
    }

    suspend fun deletePerson(id: String) {
        withContext(Dispatchers.IO) {
            request("/api/people/$id", "DELETE")
        }
    }

    suspend fun integrations(): List<IntegrationConnection> = withContext(Dispatchers.IO) {
        // A missing connections object gives an empty list. One IntegrationConnection is built per
        // key, in the order keys() returns them.
        val connections = request("/api/integrations/status", "GET").optJSONObject("connections") ?: JSONObject()
        connections.keys().asSequence().map { provider ->
            val status = connections.optJSONObject(provider) ?: JSONObject()
            val config = status.optJSONObject("connectionConfig")
            // The workspace name prefers connectionConfig.workspace and falls back to
            // workspaceName when that is missing or blank. A provider entry that is not an object
            // counts as disconnected.
            IntegrationConnection(
                provider = provider,
                connected = status.optBoolean("connected", false),
                workspaceName = config?.optString("workspace")?.ifBlank { null } ?: status.optString("workspaceName"),
            )
        }.toList()
    }

    suspend fun disconnectIntegration(provider: String) {
        withContext(Dispatchers.IO) {
            request("/api/integrations/disconnect", "POST", JSONObject().put("provider", provider))
        }
    }

    /**
     * Sends the provider, the fixed platform "android" and the caller's state in a single POST.
     */
    suspend fun createIntegrationConnectSession(provider: String, state: String): IntegrationConnectSession =
        withContext(Dispatchers.IO) {
            val body = request(
                "/api/integrations/session",
                "POST",
                JSONObject()
                    .put("provider", provider)
                    .put("nativePlatform", "android")
                    .put("state", state),
            )
            // A 2xx reply can still report failure through success. A missing flag counts as
            // failure, and its message, or a fixed text, becomes the IllegalStateException.
            if (!body.optBoolean("success", false)) {
                throw IllegalStateException(body.optString("message", "Integration could not be connected"))
            }
            // A blank bridgeUrl becomes null, so callers can tell "no URL" apart from a real one;
            // simulationMode defaults to false.
            IntegrationConnectSession(
                bridgeUrl = body.optString("bridgeUrl").ifBlank { null },
                simulationMode = body.optBoolean("simulationMode", false),
            )
        }

    suspend fun validateAccountKey(apiKey: String, model: String): Boolean = withContext(Dispatchers.IO) {
        val body = request("/api/ai/validate-key", "POST", JSONObject().put("apiKey", apiKey).put("model", model))
        // A missing valid flag is treated as an invalid key.
        body.optBoolean("valid", false)
    }

    suspend fun transcribe(wav: ByteArray, language: String = "en-US"): TranscriptionResult = withContext(Dispatchers.IO) {
        // This call bypasses request() because its body is multipart, so it fetches the token and
        // builds the connection itself.
        val token = auth.accessToken() ?: throw IllegalStateException("Sign in to transcribe recordings")
        // A random boundary makes a collision with the audio bytes very unlikely.
        val boundary = "----Dorsavia${UUID.randomUUID()}"
        val connection = connection("/api/transcription", "POST", token).apply {
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            doOutput = true
        }
        // The BufferedOutputStream is flushed but not closed, and use() closes the underlying
        // stream afterwards. Without the flush, the last buffered bytes, including the closing
        // boundary, would never be sent.
        connection.outputStream.use { output ->
            BufferedOutputStream(output).also { stream ->
                fun line(value: String) = stream.write("$value\r\n".toByteArray(Charsets.UTF_8))
                // Parts are separated by CRLF: first a language text field, then the WAV bytes as
                // a file part, then the closing boundary with a trailing --.
                line("--$boundary")
                line("Content-Disposition: form-data; name=\"language\"")
                line("")
                line(language)
                line("--$boundary")
                line("Content-Disposition: form-data; name=\"audio\"; filename=\"capture.wav\"")
                line("Content-Type: audio/wav")
                line("")
                stream.write(wav)
                line("")
                line("--$boundary--")
            }.flush()
        }
        val body = connection.readJsonOrThrow()
        // The text is checked by deepgramTranscript before the result is built, so source has
        // already matched by then. wordCount is null when absent or JSON null, where optInt alone
        // would give 0.
        TranscriptionResult(
            text = deepgramTranscript(body.optString("source"), body.optString("text")),
            source = body.optString("source").ifBlank { null },
            model = body.optString("model").ifBlank { null },
            language = body.optString("language").ifBlank { null },
            wordCount = if (body.has("wordCount") && !body.isNull("wordCount")) body.optInt("wordCount") else null,
        )
    }

    /**
     * Mirrors transcribe, except that the WAV part is named after noteId and a second part carries
     * JSON metadata with the note id and a fixed source tag.
     */
    suspend fun uploadOriginalAudio(wav: ByteArray, noteId: String) {
        withContext(Dispatchers.IO) {
            val token = auth.accessToken() ?: throw IllegalStateException("Sign in to retain recordings")
            val boundary = "----Dorsavia${UUID.randomUUID()}"
            val connection = connection("/api/audio/upload", "POST", token).apply {
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                doOutput = true
            }
            connection.outputStream.use { output ->
                BufferedOutputStream(output).also { stream ->
                    fun line(value: String) = stream.write("$value\r\n".toByteArray(Charsets.UTF_8))
                    line("--$boundary")
                    line("Content-Disposition: form-data; name=\"audio\"; filename=\"$noteId.wav\"")
                    line("Content-Type: audio/wav")
                    line("")
                    stream.write(wav)
                    line("")
                    line("--$boundary")
                    line("Content-Disposition: form-data; name=\"metadata\"")
                    line("Content-Type: application/json")
                    line("")
                    line(JSONObject().put("noteId", noteId).put("source", "android-native").toString())
                    line("--$boundary--")
                }.flush()
            }
            // The reply is parsed only so that error statuses throw.
            connection.readJsonOrThrow()
        }
    }

    /**
     * Submits a transcript for server processing and returns the new note's id, or an empty string
     * if the reply lacks one.
     */
    suspend fun processNote(
        text: String,
        timezone: String,
        aiEnabled: Boolean,
        customSystemPrompt: String,
        integrationPrompts: Map<String, String> = emptyMap(),
        clientRequestId: String? = null,
    ): String = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("rawTranscript", text)
            // The device clock is sent as an ISO-8601 UTC instant, with the caller's timezone id
            // alongside it.
            put("clientTimestamp", Instant.now().toString())
            put("clientTimezone", timezone)
            // Dispatch settings are fixed here: automatic dispatch is on and there is no global
            // pause.
            put("dispatchMode", "automatic")
            put("automaticActionDispatch", true)
            put("globalAutomationPause", false)
            put("aiEnabled", aiEnabled)
            // Blank prompts and an empty prompt map are left out of the body rather than sent
            // empty.
            if (customSystemPrompt.isNotBlank()) put("customSystemPrompt", customSystemPrompt)
            if (integrationPrompts.isNotEmpty()) {
                put("integrationPrompts", JSONObject().apply {
                    integrationPrompts.forEach { (provider, prompt) -> put(provider, prompt) }
                })
            }
            clientRequestId?.takeIf { it.isNotBlank() }?.let { put("clientRequestId", it) }
        }
        // The same non-blank clientRequestId goes in both the body and the idempotency header. A
        // null or blank id sends neither.
        val headers = clientRequestId?.takeIf { it.isNotBlank() }
            ?.let { mapOf("X-Dorsavia-Idempotency-Key" to it) }
            .orEmpty()
        val response = request("/api/notes/process", "POST", body, headers)
        // Failure in a 2xx reply is read from success, and the reason comes from the error key
        // rather than the message key used elsewhere.
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException(response.optString("error", "Note could not be saved"))
        }
        response.optString("noteId")
    }

    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        // The token is fetched before any connection opens, so a missing token fails with this
        // message and no network traffic.
        val token = auth.accessToken() ?: throw IllegalStateException("Sign in to use Dorsavia")
        return withContext(Dispatchers.IO) {
            val connection = connection(path, method, token)
            // Extra headers are set after connection(), so they can add to or override its
            // defaults.
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Content-Type and doOutput are set only when there is a body; GET and DELETE
                // calls send none.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            connection.readJsonOrThrow()
        }
    }

    private fun connection(path: String, method: String, token: String): HttpURLConnection {
        // Trailing slashes on baseUrl are dropped because every path starts with /, so "base/"
        // plus "/api/notes" gives "base/api/notes".
        return (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect timeout is 15 000 ms and read timeout is 120 000 ms, in milliseconds as
            // HttpURLConnection expects.
            connectTimeout = 15_000
            readTimeout = 120_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
    }
}
