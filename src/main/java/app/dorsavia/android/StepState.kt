/*
 * Creates a new Compose integer state starting at 0 on every invocation.
 */
package app.dorsavia.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object StepState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
