/*
 * Builds the AnimatedContent transition between integer steps, sliding by a quarter of the width
 * with fades in both directions.
 */
package app.dorsavia.android

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

internal object StepTransition : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform {
        val forward = scope.targetState > scope.initialState
        // Moving forward with width 400, the new step enters from +100 and the old exits to -100;
        // going back mirrors both signs.
        return (slideInHorizontally { width -> if (forward) width / 4 else -width / 4 } + fadeIn()) togetherWith
            (slideOutHorizontally { width -> if (forward) -width / 4 else width / 4 } + fadeOut())
    }
}
