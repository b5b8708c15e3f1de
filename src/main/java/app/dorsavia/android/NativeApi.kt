package app.dorsavia.android

import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray?.toNotes(): List<Note> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            // Non-object entries are skipped, so the result can be shorter than the array.
            val item = array.optJSONObject(index) ?: continue
            val actionCount = item.optJSONArray("actions")?.length() ?: 0
            val metadata = item.optJSONObject("metadata")
            // Tags come from both metadata topics and tags, de-duplicated case-insensitively.
            val tags = buildList {
                for (property in listOf("topics", "tags")) {
                    val values = metadata?.optJSONArray(property) ?: continue
                    for (tagIndex in 0 until values.length()) {
                        // For example, " #Work " becomes "Work". Topics are read before tags, so
                        // the first spelling seen wins: "work" then "Work" keeps "work".
                        values.optString(tagIndex)
                            .trim()
                            .removePrefix("#")
                            .takeIf(String::isNotEmpty)
                            ?.let(::add)
                    }
                }
            }.distinctBy { it.lowercase() }
            // A blank cleanedContent falls back to rawTranscript.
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

private fun JSONArray?.toPeople(): List<Person> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            add(item.toPerson())
        }
    }
}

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
                    // Blank aliases are dropped, but unlike tags they are neither trimmed nor
                    // de-duplicated.
                    values.optString(index)
                        .takeIf(String::isNotBlank)
                        ?.let(::add)
                }
            }
        }.orEmpty(),
    )

/**
 * Unknown aiMode values become "system", and a byokModel without "/" is replaced by the default.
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
            // integrationPrompts may arrive as an object or as a JSON-encoded string. An
            // unparseable string yields an empty map.
            JSONObject(optString("integrationPrompts", "{}")).toStringMap()
        }.getOrDefault(emptyMap()),
        retainOriginalAudio = optBoolean("retainOriginalAudio", false),
        darkTheme = optBoolean("darkTheme", false),
    )

private fun JSONObject.toStringMap(): Map<String, String> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values are trimmed, and entries that end up empty are omitted.
            optString(key, "").trim().takeIf(String::isNotEmpty)?.let { put(key, it) }
        }
    }

private fun HttpURLConnection.readJsonOrThrow(): JSONObject {
    val body = (if (responseCode in 200..299) {
        inputStream
    } else {
        errorStream
    })?.bufferedReader()?.use { it.readText() }.orEmpty()

    if (responseCode !in 200..299) {
        val message = runCatching {
            JSONObject(body).optString("message")
        }.getOrNull()
        throw ApiHttpException(
            statusCode = responseCode,
            userMessage = message?.takeIf { it.isNotBlank() }
                ?: "Request failed ($responseCode)",
        )
    }

    // A 2xx body that is not a JSON object throws JSONException here.
    return JSONObject(body)
}

/**
 * source must be exactly "deepgram". Whitespace-only text counts as no audio. Both failures throw
 * IllegalStateException.
 */
fun deepgramTranscript(source: String?, text: String): String {
    if (source != "deepgram") error("Expected a Deepgram transcription")
    return text.trim().takeIf(String::isNotEmpty) ?: error("No audio detected")
}
