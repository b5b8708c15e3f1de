/*
 * Creates a new Compose boolean state, initially false, on every invocation.
 */
package app.dorsavia.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BlockedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
