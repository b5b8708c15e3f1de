/*
 * Represents a note waiting in a send queue, with retry bookkeeping in attempts, failed and
 * lastError, and converts it to and from an org.json JSONObject. toJson writes all eleven fields,
 * putting integrationPrompts in a nested object. fromJson reads them back, requires id, userId and
 * text, and falls back to defaults for the rest.
 */
package app.dorsavia.android

import org.json.JSONException
import org.json.JSONObject

data class QueuedNote(
    val id: String,
    val userId: String,
    val text: String,
    val timezone: String,
    val aiEnabled: Boolean,
    val customSystemPrompt: String,
    /**
     * Persisted per-note integration instructions.
     */
    val integrationPrompts: Map<String, String> = emptyMap(),
    val createdAt: Long,
    val attempts: Int = 0,
    val failed: Boolean = false,
    val lastError: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("userId", userId)
        put("text", text)
        put("timezone", timezone)
        put("aiEnabled", aiEnabled)
        put("customSystemPrompt", customSystemPrompt)
        // The prompt map is nested as its own object, so each entry keeps its key. Values are
        // written untrimmed, including empty ones.
        put("integrationPrompts", JSONObject().apply {
            integrationPrompts.forEach { (key, value) -> put(key, value) }
        })
        put("createdAt", createdAt)
        put("attempts", attempts)
        put("failed", failed)
        put("lastError", lastError)
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): QueuedNote {
            // If the key is absent or not an object, the result is an empty map. Values are
            // trimmed and blank ones dropped, so {"a":" x ","b":" "} reads back as {a=x}.
            val prompts = json.optJSONObject("integrationPrompts")?.let { o ->
                buildMap {
                    o.keys().forEach { key ->
                        val value = o.optString(key, "").trim()
                        if (value.isNotEmpty()) put(key, value)
                    }
                }
            } ?: emptyMap()
            // getString throws JSONException when id, userId or text is missing. Otherwise
            // timezone defaults to "UTC", aiEnabled to true, and createdAt, attempts and failed to
            // 0 or false.
            return QueuedNote(
                id = json.getString("id"),
                userId = json.getString("userId"),
                text = json.getString("text"),
                timezone = json.optString("timezone", "UTC"),
                aiEnabled = json.optBoolean("aiEnabled", true),
                customSystemPrompt = json.optString("customSystemPrompt"),
                integrationPrompts = prompts,
                createdAt = json.optLong("createdAt", 0),
                attempts = json.optInt("attempts", 0),
                failed = json.optBoolean("failed", false),
                lastError = json.optString("lastError")
            )
        }
    }
}
