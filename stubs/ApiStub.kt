// A stand-in for the Dorsavia API server, used by the tests and the launcher. It runs in-process on a
// free local port and keeps all state in memory. Speech-to-text and the AI clean-up are plain
// stand-ins computed from the request (tone detection on the WAV, text tidying of the transcript).
package app.dorsavia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiStub : AutoCloseable {
    @Volatile var accessTtlSeconds: Long = 3600
    @Volatile var refreshTtlSeconds: Long = 30L * 24 * 3600
    /** While true every request answers 503, as if the network or the API were down. */
    @Volatile var outage: Boolean = false

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("ApiStub is not started")}"

    fun start(): ApiStub {
        val pool = Executors.newFixedThreadPool(4) { task -> Thread(task, "api-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    /** The WAV bytes uploaded for a note, or null when none was uploaded. */
    @Synchronized fun audioFor(noteId: String): ByteArray? = uploads[noteId]?.copyOf()

    // ---- state (guarded by this) ----

    private class User(val id: String, val name: String, val email: String, val password: String)
    private class Session(val userId: String, val access: String, val accessUntil: Long, val refresh: String, val refreshUntil: Long)
    private class Note(
        val id: String, val userId: String, val raw: String, val cleaned: String, val createdAt: String,
        val actions: List<String>, val tags: List<String>, val requestKeys: Set<String>,
    )

    private val users = mutableMapOf<String, User>()
    private val sessions = mutableListOf<Session>()
    private val notes = mutableListOf<Note>() // creation order
    private val people = mutableListOf<Pair<String, JSONObject>>() // userId to person JSON
    private val settings = mutableMapOf<String, JSONObject>() // userId -> stored settings
    private val aiKeys = mutableMapOf<String, String>() // userId -> BYOK key
    private val connections = mutableMapOf<String, String>() // "userId/provider" -> workspace name
    private val pendingBridges = mutableMapOf<String, List<String>>() // token -> [userId, provider, state]
    private val uploads = mutableMapOf<String, ByteArray>() // noteId -> WAV bytes

    // The app has two ways to connect an integration, and each provider exercises one:
    // "todoist" is in simulation mode (the server connects it at once, no browser), while "slack"
    // goes through the browser bridge and returns to the app via the dorsavia-android:// callback.
    private val providers = mapOf("todoist" to true, "slack" to false) // provider -> simulation mode

    // ---- HTTP plumbing ----

    private class HttpError(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val body: JSONObject, val location: String? = null)

    private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)
    private fun ok(vararg fields: Pair<String, Any>) = Reply(200, JSONObject().apply { fields.forEach { put(it.first, it.second) } })
    private fun success() = ok("success" to true)

    private inner class Req(val ex: HttpExchange, val body: ByteArray) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun json() = JSONObject(body.toString(Charsets.UTF_8).ifBlank { "{}" })
        fun multipart() = parseMultipart(header("Content-Type"), body)
        fun query(name: String): String = ex.requestURI.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }.firstOrNull { it[0] == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }.orEmpty()
        fun on(vararg methods: String, block: () -> Reply): Reply =
            if (method in methods) block() else fail(405, "Method not allowed")

        /** The signed-in user's id from a valid Bearer access token, else 401. */
        val uid: String
            get() {
                val token = header("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val now = System.currentTimeMillis()
                return sessions.find { it.access == token && it.accessUntil > now }?.userId ?: fail(401, "Sign in required")
            }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            if (outage) fail(503, "Service unavailable")
            synchronized(this) { route(Req(ex, body)) }
        } catch (e: HttpError) {
            Reply(e.status, JSONObject().put("message", e.message))
        } catch (e: JSONException) {
            Reply(400, JSONObject().put("message", "Invalid JSON body"))
        } catch (e: Exception) {
            Reply(500, JSONObject().put("message", e.message ?: "Internal error"))
        }
        try {
            val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            reply.location?.let { ex.responseHeaders.set("Location", it) }
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(r: Req): Reply = when (r.path) {
        "/api/native-auth/sign-up" -> r.on("POST") { signUp(r.json()) }
        "/api/native-auth/sign-in" -> r.on("POST") { signIn(r.json()) }
        "/api/native-auth/me" -> r.on("GET") {
            val user = users.getValue(r.uid)
            ok("user" to JSONObject().put("id", user.id).put("name", user.name).put("email", user.email))
        }
        "/api/native-auth/refresh" -> r.on("POST") {
            val token = r.json().optString("refreshToken")
            val now = System.currentTimeMillis()
            val old = sessions.find { it.refresh == token && it.refreshUntil > now } ?: fail(401, "Session expired")
            sessions -= old // rotation: the old refresh and access tokens stop working
            newSession(old.userId)
        }
        "/api/native-auth/revoke" -> r.on("POST") {
            val token = r.json().optString("refreshToken")
            sessions.removeAll { it.refresh == token }
            success()
        }
        "/api/notes" -> r.on("GET") { ok("notes" to JSONArray(notesOf(r.uid).map(::noteJson))) }
        "/api/notes/process" -> r.on("POST") { processNote(r) }
        "/api/search" -> r.on("GET") { search(r.uid, r.query("q").trim()) }
        "/api/people" -> r.on("GET", "POST") {
            val uid = r.uid
            if (r.method == "GET") {
                ok("people" to JSONArray(people.filter { it.first == uid }.map { it.second }))
            } else {
                val person = personJson(UUID.randomUUID().toString(), r.json())
                people += uid to person
                ok("person" to person)
            }
        }
        "/api/native-settings" -> r.on("GET", "PUT") { settingsReply(r) }
        "/api/ai/key" -> r.on("PUT", "DELETE") { aiKey(r) }
        "/api/ai/validate-key" -> r.on("POST") {
            val uid = r.uid
            val b = r.json()
            val key = b.optString("apiKey").trim().ifBlank { aiKeys[uid].orEmpty() }
            ok("valid" to (modelsFor(key)?.contains(b.optString("model")) == true))
        }
        "/api/integrations/status" -> r.on("GET") {
            val uid = r.uid
            ok("connections" to JSONObject().apply {
                providers.keys.forEach { provider ->
                    val workspace = connections["$uid/$provider"]
                    put(provider, JSONObject().put("connected", workspace != null).put("workspaceName", workspace.orEmpty())
                        .put("connectionConfig", JSONObject().put("workspace", workspace.orEmpty())))
                }
            })
        }
        "/api/integrations/session" -> r.on("POST") { integrationSession(r) }
        "/api/integrations/disconnect" -> r.on("POST") {
            connections.remove("${r.uid}/${r.json().optString("provider")}")
            success()
        }
        "/api/transcription" -> r.on("POST") { transcribe(r) }
        "/api/audio/upload" -> r.on("POST") { uploadAudio(r) }
        else -> when {
            r.path.startsWith("/api/people/") -> r.on("PUT", "DELETE") { editPerson(r, r.path.substringAfterLast('/')) }
            r.path.startsWith("/bridge/") -> r.on("GET") { bridge(r.path.removePrefix("/bridge/")) }
            else -> fail(404, "Not found")
        }
    }

    // ---- auth ----

    private fun signUp(b: JSONObject): Reply {
        val email = b.optString("email").trim()
        val password = b.optString("password")
        if (email.isBlank() || password.isBlank()) fail(400, "Email and password are required")
        if (users.values.any { it.email.equals(email, ignoreCase = true) }) fail(409, "An account with this email already exists")
        val user = User(UUID.randomUUID().toString(), b.optString("name").trim(), email, password)
        users[user.id] = user
        return newSession(user.id)
    }

    private fun signIn(b: JSONObject): Reply {
        val email = b.optString("email").trim()
        val user = users.values.find { it.email.equals(email, ignoreCase = true) }
        if (user == null || user.password != b.optString("password")) fail(401, "Invalid email or password")
        return newSession(user.id)
    }

    private fun newSession(userId: String): Reply {
        val now = System.currentTimeMillis()
        val access = accessTtlSeconds
        val refresh = refreshTtlSeconds
        val session = Session(userId, UUID.randomUUID().toString(), now + access * 1000, UUID.randomUUID().toString(), now + refresh * 1000)
        sessions += session
        return ok("accessToken" to session.access, "refreshToken" to session.refresh, "expiresIn" to access, "refreshExpiresIn" to refresh)
    }

    // ---- notes and search ----

    private fun notesOf(uid: String) = notes.filter { it.userId == uid }.asReversed() // newest first

    private fun noteJson(n: Note): JSONObject = JSONObject()
        .put("id", n.id).put("rawTranscript", n.raw).put("cleanedContent", n.cleaned).put("createdAt", n.createdAt)
        .put("actions", JSONArray(n.actions.map { JSONObject().put("title", it) }))
        .put("metadata", JSONObject().put("topics", JSONArray()).put("tags", JSONArray(n.tags)))

    private fun processNote(r: Req): Reply {
        val uid = r.uid
        val b = r.json()
        val raw = b.optString("rawTranscript")
        if (raw.isBlank()) fail(400, "rawTranscript is required")
        // The header and the body id both count; either one seen before answers the existing note.
        val keys = listOfNotNull(r.header("X-Dorsavia-Idempotency-Key"), b.optString("clientRequestId"))
            .map(String::trim).filter(String::isNotEmpty).toSet()
        notes.find { it.userId == uid && it.requestKeys.any(keys::contains) }
            ?.let { return ok("success" to true, "noteId" to it.id) }
        val ai = b.optBoolean("aiEnabled", true)
        // AI clean-up stand-in: drop #hashtags (they become tags), collapse whitespace, capitalise, end the sentence.
        val hashtag = Regex("#([\\w-]+)")
        val tags = if (!ai) emptyList() else hashtag.findAll(raw).map { it.groupValues[1] }.distinctBy { it.lowercase() }.toList()
        var cleaned = if (!ai) "" else raw.replace(hashtag, " ").replace(Regex("\\s+"), " ")
            .replace(Regex(" (?=[.,!?;:])"), "").trimStart(' ', '.', ',', '!', '?', ';', ':').trim().replaceFirstChar { it.uppercaseChar() }
        if (cleaned.isNotEmpty() && cleaned.last() !in ".!?") cleaned += "."
        val verbs = setOf("call", "email", "buy", "remind", "send", "schedule", "todo")
        val actions = cleaned.split(Regex("(?<=[.!?])\\s+"))
            .filter { it.substringBefore(' ').lowercase().filter(Char::isLetter) in verbs }
        val note = Note(UUID.randomUUID().toString(), uid, raw, cleaned, Instant.now().toString(), actions, tags, keys)
        notes += note
        return ok("success" to true, "noteId" to note.id)
    }

    private fun search(uid: String, q: String): Reply {
        // A blank query matches nothing.
        fun hit(values: List<String>) = q.isNotEmpty() && values.any { it.contains(q, ignoreCase = true) }
        val foundNotes = notesOf(uid).filter { hit(listOf(it.raw, it.cleaned) + it.tags) }
        val foundPeople = people.filter { it.first == uid }.map { it.second }.filter { p ->
            val aliases = p.getJSONArray("aliases")
            hit(listOf("name", "email", "organization").map { p.optString(it) } + (0 until aliases.length()).map { aliases.optString(it) })
        }
        val mode = if (foundNotes.isEmpty() && foundPeople.isNotEmpty()) "people" else "notes"
        return ok("mode" to mode, "notes" to JSONArray(foundNotes.map(::noteJson)), "people" to JSONArray(foundPeople))
    }

    // ---- people ----

    private fun personJson(id: String, b: JSONObject): JSONObject {
        val name = b.optString("name").trim()
        if (name.isBlank()) fail(400, "Name is required")
        val aliases = b.optJSONArray("aliases") ?: JSONArray()
        return JSONObject().put("id", id).put("name", name)
            .put("email", b.optString("email").trim()).put("phone", b.optString("phone").trim())
            .put("organization", b.optString("organization").trim()).put("phoneticCode", phoneticCode(name))
            .put("aliases", JSONArray((0 until aliases.length()).map { aliases.optString(it).trim() }.filter(String::isNotEmpty)))
    }

    /** Upper-case consonant skeleton: first letter kept, later vowels dropped, repeats collapsed ("Sarah Connor" -> "SRHCNR"). */
    private fun phoneticCode(name: String): String {
        val letters = name.uppercase().filter(Char::isLetter)
        val skeleton = letters.take(1) + letters.drop(1).filter { it !in "AEIOUY" }
        return skeleton.filterIndexed { i, c -> i == 0 || c != skeleton[i - 1] }
    }

    private fun editPerson(r: Req, id: String): Reply {
        val uid = r.uid
        val index = people.indexOfFirst { it.first == uid && it.second.optString("id") == id }
        if (index < 0) fail(404, "Person not found")
        if (r.method == "DELETE") {
            people.removeAt(index)
            return success()
        }
        val person = personJson(id, r.json())
        people[index] = uid to person
        return ok("person" to person)
    }

    // ---- settings and AI keys ----

    private fun settingsOf(uid: String) = settings.getOrPut(uid) {
        JSONObject().put("aiEnabled", true).put("aiMode", "system").put("byokModel", DEFAULT_MODEL)
            .put("customSystemPrompt", "").put("integrationPrompts", JSONObject())
            .put("retainOriginalAudio", false).put("darkTheme", false)
    }

    private fun settingsReply(r: Req): Reply {
        val uid = r.uid
        val stored = settingsOf(uid)
        if (r.method == "PUT") {
            val b = r.json()
            stored.keys().asSequence().toList().filter(b::has).forEach { stored.put(it, b.get(it)) }
        }
        return ok("settings" to JSONObject(stored.toString()).put("hasByokKey", uid in aiKeys))
    }

    private fun modelsFor(key: String): List<String>? = when {
        key.startsWith("sk-ant-") -> listOf("anthropic/claude-sonnet-5-5", "anthropic/claude-haiku-4-5")
        key.startsWith("sk-or-") -> listOf("openai/gpt-5", "anthropic/claude-sonnet-5-5", "google/gemini-2.5-pro")
        key.startsWith("sk-") -> listOf("openai/gpt-5", "openai/gpt-5-mini")
        else -> null
    }

    private fun aiKey(r: Req): Reply {
        val uid = r.uid
        if (r.method == "DELETE") {
            aiKeys.remove(uid)
            return success()
        }
        val key = r.json().optString("apiKey").trim()
        if (key.isEmpty()) fail(400, "API key is required")
        val models = modelsFor(key) ?: fail(400, "Unrecognised API key")
        aiKeys[uid] = key
        return ok("models" to JSONArray(models))
    }

    // ---- integrations ----

    private fun integrationSession(r: Req): Reply {
        val uid = r.uid
        val b = r.json()
        val provider = b.optString("provider")
        val simulation = providers[provider] ?: fail(404, "Unknown integration")
        if (simulation) {
            connections["$uid/$provider"] = "Simulated workspace"
            return ok("success" to true, "simulationMode" to true)
        }
        val token = UUID.randomUUID().toString()
        pendingBridges[token] = listOf(uid, provider, b.optString("state"))
        return ok("success" to true, "simulationMode" to false, "bridgeUrl" to "$baseUrl/bridge/$token")
    }

    /** Opened in a browser without auth: connects the pending provider and sends the browser back to the app. Single use. */
    private fun bridge(token: String): Reply {
        val (uid, provider, state) = pendingBridges.remove(token) ?: fail(404, "Unknown or used connect link")
        connections["$uid/$provider"] = "${provider.replaceFirstChar { it.uppercaseChar() }} workspace"
        fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
        val location = "dorsavia-android://integration/callback?state=${enc(state)}&provider=${enc(provider)}&status=connected"
        return Reply(302, JSONObject().put("success", true), location)
    }

    // ---- audio ----

    private fun transcribe(r: Req): Reply {
        r.uid
        val parts = r.multipart()
        val wav = parts["audio"] ?: fail(400, "Missing audio")
        val text = tonesOf(wav)
        return ok(
            "source" to "deepgram", "text" to text, "model" to "stand-in",
            "language" to parts["language"]?.toString(Charsets.UTF_8)?.trim().orEmpty(),
            "wordCount" to Regex("\\w+").findAll(text).count(),
        )
    }

    /** Speech-to-text stand-in: "tone <Hz> hertz" for each voiced stretch of the WAV, joined with ", ". */
    private fun tonesOf(wav: ByteArray): String {
        fun le(at: Int, n: Int) = (0 until n).fold(0) { acc, i -> acc or ((wav[at + i].toInt() and 0xff) shl (8 * i)) }
        val ascii = Charsets.US_ASCII
        if (wav.size < 44 || String(wav, 0, 4, ascii) != "RIFF" || String(wav, 8, 4, ascii) != "WAVE") fail(400, "Audio must be a WAV file")
        if (le(22, 2) != 1 || le(34, 2) != 16) fail(400, "Audio must be 16-bit mono PCM")
        val rate = le(24, 4).takeIf { it > 0 } ?: fail(400, "Invalid sample rate")
        val samples = IntArray((wav.size - 44) / 2) { (wav[45 + 2 * it].toInt() shl 8) or (wav[44 + 2 * it].toInt() and 0xff) }
        // 100 ms frames; a frame is voiced when its peak exceeds 1000. Consecutive voiced frames form a segment.
        val frame = maxOf(1, rate / 10)
        val frames = (samples.size + frame - 1) / frame
        val segments = mutableListOf<IntRange>()
        var start = -1
        for (f in 0..frames) {
            val voiced = f < frames && (f * frame until minOf(samples.size, (f + 1) * frame)).any { abs(samples[it]) > 1000 }
            if (voiced && start < 0) start = f * frame
            if (!voiced && start >= 0) {
                segments += start until minOf(samples.size, f * frame)
                start = -1
            }
        }
        return segments.joinToString(", ") { segment ->
            // Sign changes with a small dead band (so near-silence adds none); pitch from the span between the first
            // and last change, which covers (changes - 1) half periods.
            val changes = mutableListOf<Int>()
            var sign = 0
            for (i in segment) {
                val s = if (samples[i] > 200) 1 else if (samples[i] < -200) -1 else continue
                if (sign != 0 && s != sign) changes += i
                sign = s
            }
            val hz = if (changes.size < 2) 0.0 else (changes.size - 1) / 2.0 * rate / (changes.last() - changes.first())
            "tone ${(hz / 10).roundToInt() * 10} hertz"
        }
    }

    private fun uploadAudio(r: Req): Reply {
        val uid = r.uid
        val parts = r.multipart()
        val audio = parts["audio"] ?: fail(400, "Missing audio")
        val noteId = JSONObject(parts["metadata"]?.toString(Charsets.UTF_8)?.ifBlank { null } ?: "{}").optString("noteId")
        if (notes.none { it.userId == uid && it.id == noteId }) fail(404, "Note not found")
        uploads[noteId] = audio
        return success()
    }

    /** Minimal multipart/form-data parser on bytes: part name -> content. */
    private fun parseMultipart(contentType: String?, body: ByteArray): Map<String, ByteArray> {
        val boundary = contentType.orEmpty().substringAfter("boundary=", "").substringBefore(';').trim(' ', '"')
        if (!contentType.orEmpty().startsWith("multipart/form-data") || boundary.isEmpty()) fail(400, "Expected multipart/form-data")
        val delimiter = "--$boundary".toByteArray()
        val nextDelimiter = "\r\n--$boundary".toByteArray()
        val blankLine = "\r\n\r\n".toByteArray()
        val parts = mutableMapOf<String, ByteArray>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            pos += delimiter.size
            if (pos + 2 > body.size || (body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) break // closing boundary
            pos += 2 // CRLF after the boundary line
            val end = indexOf(body, nextDelimiter, pos)
            val headersEnd = indexOf(body, blankLine, pos)
            if (end < 0 || headersEnd < 0 || headersEnd > end) break
            val headers = String(body, pos, headersEnd - pos, Charsets.UTF_8)
            Regex("(?<![A-Za-z])name=\"([^\"]*)\"").find(headers)?.let { parts[it.groupValues[1]] = body.copyOfRange(headersEnd + 4, end) }
            pos = end + 2 // at the next "--boundary"
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private companion object {
        const val DEFAULT_MODEL = "anthropic/claude-sonnet-5-5"
    }
}
