/*
 * Draws the delete icon in the theme's error colour. Its content description names the person, so
 * accessibility services announce which entry it deletes.
 */
package app.dorsavia.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun PersonDeleteIcon(person: Person) {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Delete ${person.name}",
        tint = MaterialTheme.colorScheme.error
    )
}
