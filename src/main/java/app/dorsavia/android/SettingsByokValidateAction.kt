package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Passes the current replacement key and BYOK model to the validation callback.
//

internal class SettingsByokValidateAction(
    private val onValidateByokKey: (String, String) -> Unit,
    private val replacementKey: MutableState<String>,
    private val byokModel: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The states are read when this runs, not when it is built. The key goes first and the
        // model second.
        onValidateByokKey(replacementKey.value, byokModel.value)
    }
}
