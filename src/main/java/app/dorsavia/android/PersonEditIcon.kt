/*
 * Draws the edit icon with a content description naming the person, and leaves the tint at Icon's
 * default.
 */
package app.dorsavia.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PersonEditIcon(person: Person) {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "Edit ${person.name}"
    )
}
