package app.dorsavia.android

/**
 * hasByokKey is reported by the server and never sent, so settings built locally leave it false.
 */
data class RemoteSettings(
    val aiEnabled: Boolean,
    val aiMode: String,
    val byokModel: String,
    val hasByokKey: Boolean = false,
    val customSystemPrompt: String,
    val integrationPrompts: Map<String, String>,
    val retainOriginalAudio: Boolean,
    val darkTheme: Boolean,
)
