/*
 * Holds one immutable snapshot of the Android app's screen state: identity, notes, search results,
 * recording progress, people, integrations, AI and prompt settings, theme and onboarding flags.
 * Every field has a default, so the no-argument constructor gives a starting state that is
 * loading, shows status "Ready", and has AI enabled in "system" mode.
 */
package app.dorsavia.android

/**
 * As a data class, equals, hashCode and copy cover every constructor field. For example,
 * copy(keySaveVersion = 1) on a default instance yields a state unequal to the original even when
 * nothing else differs. searchMode and aiMode are plain strings, so values other than their
 * defaults are not checked here.
 */
data class NativeUiState(
    val identity: NativeIdentity? = null,
    val notes: List<Note> = emptyList(),
    val searchQuery: String = "",
    val searchMode: String = "notes",
    val searchNotes: List<Note> = emptyList(),
    val searchPeople: List<Person> = emptyList(),
    val isSearching: Boolean = false,
    val isLoading: Boolean = true,
    val isRecording: Boolean = false,
    val isCaptureBusy: Boolean = false,
    val canRetryTranscription: Boolean = false,
    val amplitude: Float = 0f,
    val durationMs: Long = 0L,
    val pendingTranscript: String? = null,
    val status: String = "Ready",
    val error: String? = null,
    val pendingPermission: Boolean = false,
    val retainOriginalAudio: Boolean = false,
    val people: List<Person> = emptyList(),
    val integrations: List<IntegrationConnection> = emptyList(),
    val integrationConnectUrl: String? = null,
    val isLoadingSettings: Boolean = false,
    val aiEnabled: Boolean = true,
    val aiMode: String = "system",
    val byokModel: String = "anthropic/claude-sonnet-5-5",
    val hasByokKey: Boolean = false,
    val keySaveVersion: Int = 0,
    val customSystemPrompt: String = "",
    val integrationPrompts: Map<String, String> = emptyMap(),
    val byokValidation: String? = null,
    val isDarkTheme: Boolean = false,
    val onboardingDone: Boolean = false,
    val micGranted: Boolean = false,
)
