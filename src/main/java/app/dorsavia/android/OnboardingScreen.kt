/*
 * Onboarding in three steps: welcome, microphone permission, then done. AnimatedContent animates
 * the change between steps, and a MutableIntState holds the step index. The microphone step
 * requests RECORD_AUDIO itself and tracks whether the last answer was a denial. It also tracks
 * whether the system will still prompt, and shows an "Open settings" button once it will not. The
 * three action builders at the top each wrap a single view model call for the screen's buttons.
 */
package app.dorsavia.android

import android.Manifest
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat

internal fun onboardingStartAction(model: NativeViewModel): () -> Unit = { model.refreshMicPermission() }

internal fun onboardingSettingsAction(model: NativeViewModel, settingsOpen: MutableState<Boolean>): () -> Unit = {
    settingsOpen.value = true
    model.refreshSettings()
}

internal fun onboardingDoneAction(model: NativeViewModel): () -> Unit = { model.completeOnboarding() }

@Composable
fun OnboardingScreen(
    userName: String,
    micGranted: Boolean,
    onStart: () -> Unit,
    onOpenSettings: () -> Unit,
    onDone: () -> Unit
) {
    val step = remember(StepState)
    // The content lambda uses current rather than step.intValue. This lets the outgoing step keep
    // drawing its own content while the transition runs.
    AnimatedContent(targetState = step.intValue, transitionSpec = StepTransition, label = "onboarding") { current ->
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Step 0 is the welcome, step 1 is the microphone, and any higher value shows the
            // final screen.
            when (current) {
                0 -> {
                    // A blank user name falls back to a plain "Welcome".
                    StepTitle(if (userName.isBlank()) "Welcome" else "Welcome, $userName")
                    Text("Record a thought and Dorsavia turns it into a tidy note.")
                    Button({ step.intValue = 1 }) { Text("Next") }
                }
                1 -> MicrophoneStep(step, micGranted, onStart, onOpenSettings)
                else -> {
                    StepTitle("You're all set")
                    Button(onDone) { Text("Finish") }
                }
            }
        }
    }
}

@Composable
private fun StepTitle(text: String) {
    Text(text, Modifier.semantics(properties = StepTitleSemantics), style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun MicrophoneStep(step: MutableIntState, micGranted: Boolean, onStart: () -> Unit, onOpenSettings: () -> Unit) {
    // If LocalActivity is null, blocked can never become true, so the "Allow microphone" button
    // stays.
    val activity = LocalActivity.current
    val denied = remember(DeniedState)
    val blocked = remember(BlockedState)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied.value = !granted
        // Without a rationale after a denial the system will not show the prompt again, so only
        // the settings route is left.
        blocked.value = !granted && activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
        // The model keeps its own copy of the permission, so it re-reads it whatever the answer.
        onStart()
    }
    StepTitle("Microphone")
    Text("Dorsavia needs the microphone to record your voice notes.")
    when {
        // The order matters: micGranted wins over blocked. A grant made in system settings
        // replaces the settings button once the model reports it.
        micGranted -> Text("Microphone ready", color = MaterialTheme.colorScheme.primary)
        blocked.value -> OutlinedButton(onOpenSettings) { Text("Open settings") }
        else -> {
            if (denied.value) Text("Microphone access was denied.", color = MaterialTheme.colorScheme.error)
            Button({ launcher.launch(Manifest.permission.RECORD_AUDIO) }) { Text("Allow microphone") }
        }
    }
    // Continue is always shown, so the user can leave this step without granting the permission.
    TextButton({ step.intValue = 2 }) { Text("Continue") }
}
