/*
 * Picks the top-level screen from the current UI state and lays dialogs over it. The `when` takes
 * the first branch that matches: a spinner while loading, then sign-in when there is no identity,
 * then onboarding until it is finished, and otherwise the home screen. After that, the settings
 * dialog, the transcription-retry dialog and the transcript review dialog are each checked on
 * their own. So more than one can be composed over the screen at once. Most callbacks come from
 * helper functions that are handed the model, and sometimes the settings flag, launcher or state
 * as well.
 */
package app.dorsavia.android

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun DorsaviaAppContent(
    model: NativeViewModel,
    uiState: State<NativeUiState>,
    settingsOpen: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // The branch order matters: loading is checked before identity, so a signed-out user who is
    // still loading sees only the spinner.
    when {
        uiState.value.isLoading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
        uiState.value.identity == null -> SignInScreen(
            error = uiState.value.error,
            onSignIn = signInAction(model),
            onSignUp = signUpAction(model)
        )
        // The greeting uses only the first word of the trimmed name. For example, "  Ana Maria "
        // becomes "Ana", and a null identity, user or name gives "".
        !uiState.value.onboardingDone -> OnboardingScreen(
            userName = uiState.value.identity?.user?.name.orEmpty().trim().substringBefore(' '),
            micGranted = uiState.value.micGranted,
            onStart = onboardingStartAction(model),
            onOpenSettings = onboardingSettingsAction(model, settingsOpen),
            onDone = onboardingDoneAction(model)
        )
        else -> {
            HomeScreen(
                state = uiState.value,
                onRecord = homeMicAction(model, permissionLauncher, uiState),
                onSearch = { model.search(it) },
                onTypeNote = { model.openManualComposer() },
                onOpenSettings = homeSettingsAction(model, settingsOpen),
                onRetryList = homeRetryAction(model, uiState)
            )
        }
    }
    // The settings flag is shared with the onboarding and home settings actions, which receive it.
    // The dismiss action is remembered, so recomposition reuses the same instance.
    if (settingsOpen.value) {
        SettingsDialog(
            model = model,
            uiState = uiState.value,
            onDismiss = remember { settingsDismissAction(settingsOpen) }
        )
    }
    // Even when a retry is possible, the dialog stays hidden while capture is busy.
    if (uiState.value.canRetryTranscription && !uiState.value.isCaptureBusy) {
        AlertDialog(
            onDismissRequest = retryDismissAction,
            confirmButton = { retryConfirmButton(model) },
            dismissButton = { retryDismissButton(model) },
            title = { retryDialogTitle() },
            text = { retryDialogText(uiState) }
        )
    }
    // The review dialog is shown whenever a pending transcript exists, whatever screen is
    // underneath.
    uiState.value.pendingTranscript?.let { transcript ->
        TranscriptReviewDialog(
            transcript = transcript,
            onDismiss = transcriptReviewDismissAction(model),
            onConfirm = transcriptReviewConfirmAction(model)
        )
    }
}
