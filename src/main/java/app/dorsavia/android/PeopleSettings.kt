/*
 * Lists contacts under a heading with an "Add contact" button. Each row shows the name, the email
 * if there is one, and edit and delete icons. The click handlers are built from onEdit, onDelete
 * and the row's person. Nothing is changed here; every change goes through the callbacks.
 */
package app.dorsavia.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Tapping a row or its edit icon opens the editor; the delete icon only asks for confirmation.
 */
@Composable
fun PeopleSettings(
    people: List<Person>,
    onCreate: () -> Unit,
    onEdit: (Person) -> Unit,
    onDelete: (Person) -> Unit
) {
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the spare width, which pushes "Add contact" to the end of
            // the row.
            Column(Modifier.weight(1f)) { SettingsSectionTitle("People") }
            TextButton(onClick = onCreate) { Text("Add contact") }
        }
        // This is not a lazy list, so every person is composed at once inside the parent column.
        people.forEach { person ->
            Row(
                Modifier.fillMaxWidth().clickable(onClick = PersonSelectAction(onEdit, person)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(person.name, fontWeight = FontWeight.SemiBold)
                    // A blank email is left out, so a contact with only a name takes one line.
                    if (person.email.isNotBlank()) Text(person.email, style = MaterialTheme.typography.bodySmall)
                }
                IconButton(onClick = PersonEditAction(onEdit, person)) { PersonEditIcon(person) }
                IconButton(onClick = PersonDeleteAction(onDelete, person)) { PersonDeleteIcon(person) }
            }
        }
    }
}
