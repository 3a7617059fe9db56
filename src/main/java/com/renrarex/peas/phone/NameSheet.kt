/*
 * Lets the user attach a person to one speaker of a recording. Tapping a listed person passes that
 * person's id to onName. Typing a name and pressing Add passes the text to onNewPerson. Nothing
 * here hides the sheet or clears the field after a choice; that is left to the caller's callbacks
 * and onDismiss.
 */
package com.renrarex.peas.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrarex.peas.Person
import com.renrarex.peas.Recording
import com.renrarex.peas.Speaker

/** Names one clip's speaker: pick a person, or enter a new name. */
@Composable
fun NameSheet(
    recording: Recording,
    speaker: Speaker,
    people: List<Person>,
    onName: (Int) -> Unit,
    onNewPerson: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed name lives only while the sheet is composed, so reopening the sheet starts with an
    // empty field.
    var newName by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            // The question uses the recording's display name for this speaker's label, so an
            // unnamed voice reads like "Who is Voice 1?".
            Text("Who is ${recording.display(speaker.label).name}?", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            // The height cap lets a long people list scroll inside the sheet while the new-name
            // row stays below it.
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Rows are keyed by person id, so ids in people must not repeat.
                items(people, key = { it.id }) { p ->
                    Text(p.name, Modifier.fillMaxWidth().clickable { onName(p.id) }.padding(vertical = 12.dp))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    newName, { newName = it }, Modifier.weight(1f),
                    label = { Text("New name") }, singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                // Add is disabled for empty or all-space text, but the text is passed on
                // untrimmed; trimming, if any, happens in the onNewPerson handler.
                Button(onClick = { onNewPerson(newName) }, enabled = newName.isNotBlank()) { Text("Add") }
            }
        }
    }
}
