package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Writes a new custom prompt into the settings state.
//

internal class SettingsCustomPromptSetter(
    private val customPrompt: MutableState<String>,
) : (String) -> Unit {
    /**
     * Each call replaces the whole prompt, and Compose readers of this state recompose.
     */
    override fun invoke(value: String) {
        customPrompt.value = value
    }
}
