/*
 * As a no-argument function, it nulls the shared candidate state and calls no delete callback.
 */
package app.dorsavia.android

import androidx.compose.runtime.MutableState

//
// Clears the pending delete candidate.
//

internal class SettingsDeleteCancelAction(
    private val deleteCandidate: MutableState<Person?>,
) : () -> Unit {
    override fun invoke() {
        deleteCandidate.value = null
    }
}
