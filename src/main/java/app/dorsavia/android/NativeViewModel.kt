/*
 * Drives a voice-note screen. It restores or performs sign-in, records audio and sends it for
 * transcription, lets the user review or type the text, and saves the note through the API,
 * falling back to an offline queue on transient network failures. Every change is published as a
 * new NativeUiState copy in one MutableStateFlow, which the UI reads through state. Capture is a
 * serial sequence guarded by isCaptureBusy, isRecording, pendingAudio and canRetryTranscription:
 * start recording, stop, review pendingTranscript, then submit or discard. Settings, contacts and
 * integrations load and save through the API, and the theme and pending integration-connect
 * markers are mirrored into local shared preferences.
 */
package app.dorsavia.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every public method only reads and replaces _state.value or launches work in viewModelScope, so
 * the UI sees each step as a fresh immutable snapshot.
 */
class NativeViewModel(application: Application) : AndroidViewModel(application) {
    private val secureStore = SecureTokenStore(application)
    /**
     * Local store for the theme, the onboarding marker, the pending integration-connect markers
     * and an optional base-URL override.
     */
    private val preferences = application.getSharedPreferences("dorsavia_settings", Context.MODE_PRIVATE)
    private val onboardingKey = "onboarding_done"
    // A setting, so that a run can point the app at another server; the real URL is the default.
    private val apiBaseUrl = preferences.getString(API_BASE_URL_KEY, null) ?: "https://app.voicenotes.example"
    /**
     * auth and api are both built from the same apiBaseUrl, so an override in preferences moves
     * both together.
     */
    private val auth = AuthRepository(application, apiBaseUrl, secureStore)
    private val api = NativeApi(apiBaseUrl, auth)
    /**
     * The recorder runs its work in viewModelScope, so it shares this view model's lifetime.
     */
    private val recorder = AudioRecorder(viewModelScope)
    private val offlineQueue = OfflineNoteQueue(application)
    /**
     * Only the theme, onboarding flag and microphone permission are read at construction;
     * everything else starts from NativeUiState defaults until restore and refresh fill it.
     */
    private val _state = MutableStateFlow(
        NativeUiState(
            isDarkTheme = preferences.getBoolean("dark_theme", false),
            onboardingDone = preferences.getBoolean(onboardingKey, false),
            micGranted = hasMicPermission(),
        ),
    )
    val state: StateFlow<NativeUiState> = _state.asStateFlow()
    private val integrationStateKey = "pending_integration_state"
    private val integrationProviderKey = "pending_integration_provider"
    /**
     * Holds the one search that may be in flight; each call to search cancels it before starting
     * another.
     */
    private var searchJob: Job? = null
    /**
     * The last stopped recording, kept until it is saved, queued or discarded. While it is set,
     * startRecording and openManualComposer refuse to run, and retries reuse it.
     */
    private var pendingAudio: RecordedAudio? = null
    /**
     * Wall-clock start of the current recording; the polling loop in startRecording subtracts it
     * to get durationMs.
     */
    private var recordingStartedAt = 0L

    init {
        // Remove provider keys that older builds kept on the device.
        secureStore.remove("byok_api_key")
        secureStore.remove("anthropic_api_key")
        // Restore runs once per view model. isLoading is cleared whether or not a session comes
        // back. Offline sync and data refresh start only for a restored identity.
        viewModelScope.launch {
            val identity = auth.restore()
            _state.value = _state.value.copy(identity = identity, isLoading = false)
            if (identity != null) {
                OfflineNoteWork.enqueue(getApplication())
                refreshAll()
            }
        }
    }

    fun signIn(email: String, password: String) = authenticate { auth.signIn(email, password) }

    fun signUp(name: String, email: String, password: String) = authenticate {
        auth.signUp(name, email, password, ZoneId.systemDefault().id)
    }

    /**
     * Shared by signIn and signUp. The isLoading guard drops a second request while one is
     * running. On failure the previous identity is left as it was.
     */
    private fun authenticate(request: suspend () -> NativeIdentity) {
        if (_state.value.isLoading) return
        viewModelScope.launch {
            // isLoading is set inside the coroutine, so the guard above only blocks calls made
            // after this coroutine has started.
            _state.value = _state.value.copy(isLoading = true, status = "Signing in…", error = null)
            runCatching { request() }
                .onSuccess { identity ->
                    _state.value = _state.value.copy(
                        identity = identity,
                        isLoading = false,
                        status = "Ready",
                        error = null,
                    )
                    OfflineNoteWork.enqueue(getApplication())
                    refreshAll()
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(isLoading = false)
                    updateError(error.message ?: "Authentication failed")
                }
        }
    }

    /**
     * Sign-out is refused while the recorder is active or busy. It first drops any pending audio
     * and transcript synchronously.
     */
    fun signOut() {
        if (_state.value.isCaptureBusy || _state.value.isRecording) return
        discardPendingTranscript()
        viewModelScope.launch {
            auth.signOut()
            secureStore.remove("byok_api_key")
            secureStore.remove("anthropic_api_key")
            // Keep the onboarding marker and microphone state, but remove
            // account-specific preferences.
            preferences.edit()
                .remove("dark_theme")
                .remove(integrationStateKey)
                .remove(integrationProviderKey)
                .apply()
            // A fresh NativeUiState clears identity, notes, search results and server settings in
            // one step. Only onboardingDone and micGranted are carried over from the old state.
            _state.value = NativeUiState(
                isLoading = false,
                status = "Signed out",
                hasByokKey = false,
                onboardingDone = _state.value.onboardingDone,
                micGranted = _state.value.micGranted,
            )
        }
    }

    fun onRecordButton() {
        // The capture lifecycle is serial: press once to start, once to stop.
        // Ignore repeats while a capture is busy or a transcription awaits retry.
        if (_state.value.isCaptureBusy || _state.value.canRetryTranscription) return
        if (_state.value.isRecording) {
            stopRecording()
        } else {
            startRecording()
        }
    }

    /**
     * pendingTranscript counts even when it is the empty string set by openManualComposer, so an
     * open manual memo also blocks recording.
     */
    fun startRecording() {
        if (_state.value.isCaptureBusy || _state.value.isRecording || pendingAudio != null || _state.value.pendingTranscript != null) {
            return
        }
        // On a missing permission this only reports an error; onPermissionResult calls back into
        // this method once permission is granted.
        if (
            ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            _state.value = _state.value.copy(
                error = "Microphone permission is required to record.",
            )
            return
        }
        // Set synchronously before the launch, so a second press before the coroutine runs is
        // rejected by the guard above and by onRecordButton.
        _state.value = _state.value.copy(isCaptureBusy = true)
        viewModelScope.launch {
            runCatching {
                recorder.start()
                _state.value = _state.value.copy(
                    isCaptureBusy = false,
                    isRecording = true,
                    durationMs = 0L,
                    status = "Recording…",
                    error = null,
                )
                // Polls every 100 ms until the recorder reports it has stopped. For example, a
                // start at 10_000 ms with a poll at 12_350 ms publishes durationMs = 2_350. The
                // loop ends after stopRecording or cancelRecording.
                while (recorder.isRecording) {
                    delay(100)
                    _state.value = _state.value.copy(
                        amplitude = recorder.amplitude,
                        durationMs = System.currentTimeMillis() - recordingStartedAt,
                    )
                }
            }.onFailure { error ->
                _state.value = _state.value.copy(isCaptureBusy = false)
                updateError(error.message ?: "Microphone could not be started")
            }
        }
        // Start time for the elapsed-time display.
        recordingStartedAt = System.currentTimeMillis()
    }

    fun completeOnboarding() {
        preferences.edit().putBoolean(onboardingKey, true).apply()
        _state.value = _state.value.copy(onboardingDone = true)
    }

    fun refreshMicPermission() {
        // Re-check the microphone permission and publish it in the UI state.
        _state.value = _state.value.copy(micGranted = hasMicPermission())
    }

    private fun hasMicPermission() = ContextCompat.checkSelfPermission(
        getApplication(),
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Publishes the permission result, then either starts the recording the user asked for or
     * reports the denial.
     */
    fun onPermissionResult(granted: Boolean) {
        _state.value = _state.value.copy(micGranted = granted)
        if (granted) startRecording() else updateError("Microphone permission was denied.")
    }

    fun stopRecording() {
        // Checks the recorder itself rather than state.isRecording, and ignores a stop while an
        // earlier stop or start is still busy.
        if (!recorder.isRecording || _state.value.isCaptureBusy) {
            return
        }
        _state.value = _state.value.copy(
            isCaptureBusy = true,
            amplitude = 0f,
            status = "Transcribing with Deepgram…",
            error = null,
        )
        viewModelScope.launch {
            runCatching {
                // The audio is stored before transcription, so if the API call fails it is still
                // there for retryTranscription.
                pendingAudio = recorder.stop()
                _state.value = _state.value.copy(isRecording = false, durationMs = pendingAudio!!.durationMs)
                transcribePendingAudio()
            }.onFailure { error ->
                // Keep captured audio so the transcription can be retried.
                _state.value = _state.value.copy(
                    isRecording = false,
                    canRetryTranscription = pendingAudio != null,
                )
                updateError("Deepgram transcription failed: ${error.message ?: "Please retry."}")
            }
            // Runs after both success and failure, so the capture lock is always released once
            // this coroutine completes without being cancelled.
            _state.value = _state.value.copy(isCaptureBusy = false)
        }
    }

    /**
     * Throws on missing audio, an API failure, or text that is blank after trimming. For example,
     * a response of "  \n" becomes "" and throws "No speech was detected." Callers wrap it in
     * runCatching, and on success the text moves into review and the retry flag is cleared.
     */
    private suspend fun transcribePendingAudio() {
        val audio = pendingAudio ?: error("No recording to transcribe")
        val response = api.transcribe(audio.wav)
        val transcript = response.text.trim()
        if (transcript.isBlank()) {
            throw IllegalStateException("No speech was detected.")
        }
        _state.value = _state.value.copy(
            pendingTranscript = transcript,
            status = "Review transcription",
            error = null,
            canRetryTranscription = false,
        )
    }

    fun retryTranscription() {
        // Needs both the retry flag and the stored audio. A failed retry leaves
        // canRetryTranscription true, so the user can keep retrying.
        if (_state.value.isCaptureBusy || !_state.value.canRetryTranscription || pendingAudio == null) {
            return
        }
        _state.value = _state.value.copy(isCaptureBusy = true, status = "Transcribing with Deepgram…", error = null)
        viewModelScope.launch {
            runCatching { transcribePendingAudio() }
                .onFailure { updateError("Deepgram transcription failed: ${it.message ?: "Please retry."}") }
            _state.value = _state.value.copy(isCaptureBusy = false)
        }
    }

    /**
     * Drops both the audio and the transcript under review. It is refused while a capture step is
     * running, so it cannot race with a save or a transcription.
     */
    fun discardPendingTranscript() {
        if (_state.value.isCaptureBusy) return
        pendingAudio = null
        _state.value = _state.value.copy(
            pendingTranscript = null,
            canRetryTranscription = false,
            status = "Ready",
            error = null,
        )
    }

    /**
     * An empty pendingTranscript opens the review editor with no text. Because pendingAudio is
     * null, a later submit has no audio to upload.
     */
    fun openManualComposer() {
        if (_state.value.isRecording || _state.value.isCaptureBusy || pendingAudio != null) return
        pendingAudio = null
        _state.value = _state.value.copy(
            pendingTranscript = "",
            status = "Write a memo",
            error = null,
        )
    }

    fun submitPendingTranscript(editedText: String) {
        // Blocked while a retry is pending, because that transcript has not been produced yet.
        if (_state.value.isCaptureBusy || _state.value.isRecording || _state.value.canRetryTranscription) return
        val transcript = editedText.trim()
        if (transcript.isBlank()) {
            updateError("The transcript cannot be empty.")
            return
        }
        // Capture the recorded audio before leaving the review state.
        val retainedAudio = pendingAudio
        // The review text is cleared right away so the editor closes. The failure path at the end
        // restores it.
        _state.value = _state.value.copy(
            isCaptureBusy = true,
            pendingTranscript = null,
            status = "Saving note…",
            error = null,
        )
        viewModelScope.launch {
            runCatching {
                // Settings are read once here and used for both the API request and any queued
                // copy, so both use the same options.
                val snapshot = _state.value
                val timezone = ZoneId.systemDefault().id
                // The same id is sent as clientRequestId and stored as the queued note's id.
                val noteId = UUID.randomUUID().toString()
                val noteResult = runCatching {
                    api.processNote(
                        text = transcript,
                        timezone = timezone,
                        aiEnabled = snapshot.aiEnabled,
                        customSystemPrompt = snapshot.customSystemPrompt,
                        integrationPrompts = snapshot.integrationPrompts,
                        clientRequestId = noteId,
                    )
                }
                val noteError = noteResult.exceptionOrNull()
                if (noteError != null) {
                    val signedInUserId = _state.value.identity?.user?.id
                    // A queued note carries no audio, so deferral is allowed only when no original
                    // audio must be uploaded. For example, with retainOriginalAudio true and a
                    // recording held, a network failure is shown as an error instead of being
                    // queued.
                    val canDeferWithoutOriginalAudio =
                        !snapshot.retainOriginalAudio || retainedAudio == null
                    // Deferral needs a signed-in user id to own the queued note, and a failure
                    // that isTransientNetworkFailure classifies as transient.
                    if (signedInUserId != null && isTransientNetworkFailure(noteError) && canDeferWithoutOriginalAudio) {
                        offlineQueue.enqueue(
                            QueuedNote(
                                id = noteId,
                                userId = signedInUserId,
                                text = transcript,
                                timezone = timezone,
                                aiEnabled = snapshot.aiEnabled,
                                customSystemPrompt = snapshot.customSystemPrompt,
                                integrationPrompts = snapshot.integrationPrompts,
                                createdAt = System.currentTimeMillis(),
                            ),
                        )
                        OfflineNoteWork.enqueue(getApplication())
                        pendingAudio = null
                        _state.value = _state.value.copy(
                            status = "Saved offline; will sync when connected",
                        )
                        refreshNotes()
                        // Leaves the runCatching block as a success, skipping the upload and the
                        // "Captured" status; isCaptureBusy is still cleared below.
                        return@runCatching
                    }
                    // Any other failure goes to the outer onFailure, which restores the transcript
                    // for editing.
                    throw noteError
                }
                val savedNoteId = noteResult.getOrThrow()
                var audioRetentionError: String? = null
                // The note is already saved at this point, so an audio upload failure is reported
                // in status and error but does not undo the note.
                if (snapshot.retainOriginalAudio && retainedAudio != null) {
                    _state.value = _state.value.copy(status = "Saving original audio…")
                    runCatching { api.uploadOriginalAudio(retainedAudio.wav, savedNoteId) }
                        .onFailure { audioRetentionError = it.message ?: "Original audio could not be retained" }
                }
                _state.value = _state.value.copy(
                    status = if (audioRetentionError == null) "Captured" else "Captured; audio retention failed",
                    error = audioRetentionError,
                )
                pendingAudio = null
                refreshNotes()
            }.onFailure { error ->
                _state.value = _state.value.copy(pendingTranscript = transcript)
                updateError(error.message ?: "Recording could not be saved")
            }
            _state.value = _state.value.copy(isCaptureBusy = false)
        }
    }

    /**
     * Stops the recorder without keeping any audio; pendingAudio is untouched. The UI fields are
     * reset only after recorder.cancel returns.
     */
    fun cancelRecording() {
        if (_state.value.isCaptureBusy) return
        viewModelScope.launch {
            recorder.cancel()
            _state.value = _state.value.copy(isRecording = false, amplitude = 0f, status = "Ready")
        }
    }

    fun refreshNotes() {
        // Runs only with a known identity, taken from either the auth repository or the published
        // state.
        if (auth.currentIdentity() == null && _state.value.identity == null) return
        viewModelScope.launch { runCatching { api.notes() }
            .onSuccess {
                // Also clears isLoading, which a first load after sign-in may still show.
                _state.value = _state.value.copy(notes = it, isLoading = false)
                // Re-run an active search against the refreshed notes.
                if (_state.value.searchQuery.isNotBlank()) search(_state.value.searchQuery, immediate = true)
            }
            .onFailure { updateError(it.message ?: "Notes could not be loaded") } }
    }

    fun refreshAll() {
        refreshNotes()
        refreshSettings()
    }

    /**
     * The three requests run one after another, and each failure is contained on its own. Any
     * field whose fetch failed keeps its current value, and only a settings failure is reported to
     * the user.
     */
    fun refreshSettings() {
        if (auth.currentIdentity() == null && _state.value.identity == null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingSettings = true)
            val settings = runCatching { api.settings() }
            val people = runCatching { api.people() }
            val connections = runCatching { api.integrations() }
            settings.getOrNull()?.let {
                // The server's theme is written locally so the next launch starts with it.
                preferences.edit().putBoolean("dark_theme", it.darkTheme).apply()
            }
            val current = _state.value
            _state.value = current.copy(
                isLoadingSettings = false,
                retainOriginalAudio = settings.getOrNull()?.retainOriginalAudio ?: current.retainOriginalAudio,
                isDarkTheme = settings.getOrNull()?.darkTheme ?: current.isDarkTheme,
                aiEnabled = settings.getOrNull()?.aiEnabled ?: current.aiEnabled,
                aiMode = settings.getOrNull()?.aiMode ?: current.aiMode,
                byokModel = settings.getOrNull()?.byokModel ?: current.byokModel,
                hasByokKey = settings.getOrNull()?.hasByokKey ?: current.hasByokKey,
                customSystemPrompt = settings.getOrNull()?.customSystemPrompt ?: current.customSystemPrompt,
                integrationPrompts = settings.getOrNull()?.integrationPrompts ?: current.integrationPrompts,
                people = people.getOrElse { current.people },
                integrations = connections.getOrElse { current.integrations },
            )
            settings.onFailure { updateError(it.message ?: "Settings could not be loaded") }
        }
    }

    /**
     * Queries are capped at 200 characters and debounced by 280 ms. Typing "a", "ab", "abc"
     * quickly cancels the first two jobs, so only "abc" reaches api.search.
     */
    fun search(query: String, immediate: Boolean = false) {
        searchJob?.cancel()
        val clean = query.take(200)
        // A blank query resets search to its empty notes mode without calling the API.
        if (clean.isBlank()) {
            _state.value = _state.value.copy(
                searchQuery = "",
                searchNotes = emptyList(),
                searchPeople = emptyList(),
                searchMode = "notes",
                isSearching = false,
            )
            return
        }
        _state.value = _state.value.copy(searchQuery = clean, isSearching = true)
        searchJob = viewModelScope.launch {
            if (!immediate) {
                delay(280)
            }
            runCatching { api.search(clean) }
                .onSuccess { search ->
                    _state.value = _state.value.copy(
                        isSearching = false,
                        searchMode = search.mode,
                        searchNotes = search.notes,
                        searchPeople = search.people,
                    )
                }
                .onFailure {
                    // A search cancelled by a newer query leaves the state to that query.
                    if (it is CancellationException) throw it
                    _state.value = _state.value.copy(isSearching = false)
                    updateError(it.message ?: "Search failed")
                }
        }
    }

    fun saveAiSettings(enabled: Boolean, mode: String, replacementKey: String, model: String, customPrompt: String) {
        // Any mode other than "byok" is saved as "system".
        val normalizedMode = if (mode == "byok") "byok" else "system"
        if (_state.value.isLoadingSettings) return
        // A model without "/" is replaced by a fixed default; for example "x/y" is kept, while
        // "sonnet" is not.
        val settings = currentRemoteSettings().copy(
            aiEnabled = enabled,
            aiMode = normalizedMode,
            byokModel = model.trim().takeIf { it.contains("/") } ?: "anthropic/claude-sonnet-5-5",
            customSystemPrompt = customPrompt.trim(),
        )
        persistSettings(settings, "Settings saved", replacementKey = replacementKey)
    }

    fun clearByokKey() {
        // Sets isLoadingSettings itself, so the guard also rejects a second removal while one is
        // running.
        if (_state.value.isLoadingSettings) return
        _state.value = _state.value.copy(isLoadingSettings = true)
        viewModelScope.launch {
            runCatching { api.removeAccountKey() }
                .onSuccess {
                    _state.value = _state.value.copy(hasByokKey = false, byokValidation = "Keys removed from account")
                }
                .onFailure { updateError(it.message ?: "Could not remove key") }
            _state.value = _state.value.copy(isLoadingSettings = false)
        }
    }

    fun saveIntegrationPrompt(provider: String, prompt: String) {
        val next = _state.value.integrationPrompts.toMutableMap()
        val clean = prompt.trim()
        // An empty prompt removes the provider's entry; otherwise the text is capped at 2,000
        // characters.
        if (clean.isEmpty()) next.remove(provider) else next[provider] = clean.take(2_000)
        persistSettings(
            currentRemoteSettings().copy(integrationPrompts = next),
            "Integration instructions saved",
        )
    }

    fun validateByokKey(replacementKey: String, model: String) {
        if (_state.value.isLoadingSettings) return
        val clean = replacementKey.trim()
        // A blank key is accepted when the account already has one, so the stored key can be
        // checked against a new model.
        if (clean.isBlank() && !_state.value.hasByokKey) {
            _state.value = _state.value.copy(byokValidation = "Enter an API key first")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingSettings = true, byokValidation = null)
            val trimmedModel = model.trim()
            runCatching { api.validateAccountKey(clean, trimmedModel) }
                .onSuccess { valid ->
                    _state.value = _state.value.copy(
                        isLoadingSettings = false,
                        byokValidation = if (valid) "Key works with $trimmedModel" else "Key could not be validated",
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        isLoadingSettings = false,
                        byokValidation = it.message ?: "Validation failed",
                    )
                }
        }
    }

    /**
     * On success, refreshSettings reloads people and clears isLoadingSettings; on failure the flag
     * is cleared here.
     */
    fun savePerson(person: Person) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingSettings = true, error = null)
            runCatching { api.savePerson(person) }
                .onSuccess { refreshSettings() }
                .onFailure {
                    _state.value = _state.value.copy(isLoadingSettings = false)
                    updateError(it.message ?: "Contact could not be saved")
                }
        }
    }

    fun deletePerson(id: String) {
        viewModelScope.launch {
            runCatching { api.deletePerson(id) }
                .onSuccess {
                    val current = _state.value
                    // The contact is removed locally instead of reloading, so the list updates
                    // without another request.
                    _state.value = current.copy(people = current.people.filterNot { it.id == id })
                }
                .onFailure { updateError(it.message ?: "Contact could not be deleted") }
        }
    }

    fun disconnectIntegration(provider: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingSettings = true)
            runCatching { api.disconnectIntegration(provider) }
                .onSuccess { refreshSettings() }
                .onFailure {
                    _state.value = _state.value.copy(isLoadingSettings = false)
                    updateError(it.message ?: "Integration could not be disconnected")
                }
        }
    }

    fun connectIntegration(provider: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingSettings = true, error = null)
            // A random state marker that the callback must echo back to be accepted.
            val stateValue = UUID.randomUUID().toString()
            runCatching { api.createIntegrationConnectSession(provider, stateValue) }
                .onSuccess { session ->
                    val connectUrl = session.bridgeUrl
                    // Simulation mode connects without a browser round trip, so any stale markers
                    // are cleared and settings are reloaded.
                    if (session.simulationMode) {
                        preferences.edit().remove(integrationStateKey).remove(integrationProviderKey).apply()
                        refreshSettings()
                    } else if (connectUrl != null) {
                        // Remember the state marker so the callback can be matched to this request.
                        preferences.edit().putString(integrationStateKey, stateValue).putString(integrationProviderKey, provider).apply()
                        // The UI opens this URL and then calls consumeIntegrationConnectUrl so it
                        // is opened only once.
                        _state.value = _state.value.copy(integrationConnectUrl = connectUrl, isLoadingSettings = false)
                    } else {
                        _state.value = _state.value.copy(isLoadingSettings = false)
                        updateError("The integration connection link was not returned")
                    }
                }
                .onFailure {
                    _state.value = _state.value.copy(isLoadingSettings = false)
                    updateError(it.message ?: "Integration could not be connected")
                }
        }
    }

    fun consumeIntegrationConnectUrl() {
        _state.value = _state.value.copy(integrationConnectUrl = null)
    }

    fun handleIntegrationCallback(callback: String?) {
        if (callback.isNullOrBlank()) return
        // Unparseable input is ignored silently, as is any URI outside the expected scheme, host
        // and path.
        val uri = runCatching { Uri.parse(callback) }.getOrNull() ?: return
        // Accept only the app's integration callback URI.
        if (uri.scheme != "dorsavia-android" || uri.host != "integration" || uri.path != "/callback") return
        val expectedState = preferences.getString(integrationStateKey, null)
        val expectedProvider = preferences.getString(integrationProviderKey, null)
        val returnedState = uri.getQueryParameter("state")
        val returnedProvider = uri.getQueryParameter("provider")
        // Consume one callback attempt completely. A replayed or unexpected URL
        // must not be able to reuse a valid state marker by arriving twice.
        preferences.edit().remove(integrationStateKey).remove(integrationProviderKey).apply()
        // A stored, non-blank marker must match both the returned state and the returned provider.
        // For example, with stored "s1" and "p", a URL carrying state=s1&provider=p passes once; a
        // second arrival finds no marker and fails.
        val matchesActiveRequest = !expectedState.isNullOrBlank() && returnedState == expectedState && returnedProvider == expectedProvider
        if (!matchesActiveRequest) {
            updateError("Integration callback validation failed")
            return
        }
        // Any status other than "connected", including a missing one, is reported as incomplete.
        if (uri.getQueryParameter("status") == "connected") {
            refreshSettings()
        } else {
            updateError("Integration connection was not completed")
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun setRetainOriginalAudio(enabled: Boolean) {
        // The UI updates at once; persistSettings then replaces the value with the server's answer
        // if the save succeeds.
        _state.value = _state.value.copy(retainOriginalAudio = enabled)
        persistSettings(currentRemoteSettings().copy(retainOriginalAudio = enabled), "Audio preference saved")
    }

    fun setDarkTheme(enabled: Boolean) {
        // Written locally first so the theme applies right away and survives a failed save.
        preferences.edit().putBoolean("dark_theme", enabled).apply()
        _state.value = _state.value.copy(isDarkTheme = enabled)
        persistSettings(currentRemoteSettings().copy(darkTheme = enabled), "Theme saved")
    }

    /**
     * Builds a full settings payload from the published state; callers copy over only the field
     * they change.
     */
    private fun currentRemoteSettings() = RemoteSettings(
        aiEnabled = _state.value.aiEnabled,
        aiMode = _state.value.aiMode,
        byokModel = _state.value.byokModel,
        customSystemPrompt = _state.value.customSystemPrompt,
        integrationPrompts = _state.value.integrationPrompts,
        retainOriginalAudio = _state.value.retainOriginalAudio,
        darkTheme = _state.value.isDarkTheme,
    )

    /**
     * Saves a replacement key first when one is given. If the chosen model is not among the models
     * it returns, the first returned model is used instead. For example, keys ["a/b","c/d"] with
     * model "e/f" saves "a/b".
     */
    private fun persistSettings(settings: RemoteSettings, successStatus: String, replacementKey: String = "") {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingSettings = true, error = null)
            runCatching {
                // Save a replacement key first; if the selected model is not among
                // the models it returns, fall back to the first one.
                val keys = if (replacementKey.isBlank()) emptyList() else api.saveAccountKey(replacementKey)
                val model = if (keys.isNotEmpty() && settings.byokModel !in keys) {
                    keys.first()
                } else {
                    settings.byokModel
                }
                api.saveSettings(settings.copy(byokModel = model))
            }.onSuccess {
                // Reconcile optimistic UI with the canonical server result.
                preferences.edit().putBoolean("dark_theme", it.darkTheme).apply()
                // The server's reply replaces every settings field. keySaveVersion grows by one
                // only when a replacement key was sent, which tells the UI that a key save
                // completed.
                _state.value = _state.value.copy(
                    isLoadingSettings = false,
                    retainOriginalAudio = it.retainOriginalAudio,
                    isDarkTheme = it.darkTheme,
                    aiEnabled = it.aiEnabled,
                    aiMode = it.aiMode,
                    byokModel = it.byokModel,
                    hasByokKey = it.hasByokKey,
                    customSystemPrompt = it.customSystemPrompt,
                    integrationPrompts = it.integrationPrompts,
                    status = successStatus,
                    byokValidation = null,
                    keySaveVersion = _state.value.keySaveVersion + if (replacementKey.isNotBlank()) 1 else 0,
                )
            }.onFailure {
                _state.value = _state.value.copy(isLoadingSettings = false)
                updateError(it.message ?: "Settings could not be saved")
            }
        }
    }

    private fun updateStatus(value: String) {
        _state.value = _state.value.copy(status = value, error = null)
    }

    /**
     * Every error also sets the status to "Needs attention"; clearError removes only the message.
     */
    private fun updateError(message: String) {
        _state.value = _state.value.copy(status = "Needs attention", error = message)
    }

    companion object {
        /** Key in "dorsavia_settings" of the API base URL; OfflineNoteWorker reads it too. */
        const val API_BASE_URL_KEY = "api_base_url"
    }

    override fun onCleared() {
        viewModelScope.launch { recorder.cancel() }
        super.onCleared()
    }
}
