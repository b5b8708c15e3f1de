/*
 * Reads the five shared states when invoked, not when built, and forwards their current values to
 * the save callback.
 */
package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Passes the current AI settings to the save callback.
//

internal class SettingsSaveAiAction(
    private val onSaveAiSettings: (Boolean, String, String, String, String) -> Unit,
    private val aiEnabled: MutableState<Boolean>,
    private val aiMode: MutableState<String>,
    private val replacementKey: MutableState<String>,
    private val byokModel: MutableState<String>,
    private val customPrompt: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The four String arguments share one type, so reordering them still compiles; keep this
        // order matching the callback's parameters.
        onSaveAiSettings(
            aiEnabled.value,
            aiMode.value,
            replacementKey.value,
            byokModel.value,
            customPrompt.value,
        )
    }
}
