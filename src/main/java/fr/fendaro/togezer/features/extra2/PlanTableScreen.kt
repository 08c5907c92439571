package fr.fendaro.togezer.features.extra2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Plan de table d'un événement : ses tables (events/{id}/planTable/{tableId} : name, seats, guests)
 * et les invités à y placer ; toucher un invité placé le retire de sa table.
 */
@Composable
fun PlanTableScreen(eventId: String, invites: List<String>, onDismiss: () -> Unit) {
    val ref = remember(eventId) { FirebaseFirestore.getInstance().collection("events").document(eventId).collection("planTable") }
    var tables by remember { mutableStateOf<List<PlanTableAndroid>>(emptyList()) }
    DisposableEffect(eventId) {
        val l = ref.addSnapshotListener { snap, _ ->
            tables = snap?.documents?.map { d ->
                PlanTableAndroid(d.id, d.getString("name") ?: "", d.getLong("seats")?.toInt() ?: 0, (d.get("guests") as? List<*>)?.filterIsInstance<String>() ?: emptyList())
            }?.sortedBy { it.name } ?: tables
        }
        onDispose { l.remove() }
    }
    var nom by remember { mutableStateOf("") }
    var places by remember { mutableStateOf("") }
    val aPlacer = invites.filter { i -> tables.none { i in it.guests } }

    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🪑 Plan de table", color = OnBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnBackground) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(nom, { nom = it }, label = { Text("Table") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(places, { places = it.filter(Char::isDigit) }, label = { Text("Places") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.width(80.dp))
        }
        OutlinedButton(enabled = nom.isNotBlank() && (places.toIntOrNull() ?: 0) > 0, onClick = {
            ref.add(mapOf("name" to nom.trim(), "seats" to places.toInt(), "guests" to emptyList<String>()))
            nom = ""; places = ""
        }) { Text("＋ Ajouter la table", color = TogezerMint) }
        Text("À placer : " + aPlacer.joinToString().ifEmpty { "personne" }, color = OnSurfaceMuted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(tables, key = { it.id }) { t ->
                Column(Modifier.fillMaxWidth()) {
                    Text("${t.name} · ${t.guests.size}/${t.seats}", color = OnBackground, fontWeight = FontWeight.Bold)
                    FlowRow {
                        t.guests.forEach { g -> TextButton(onClick = { ref.document(t.id).update("guests", FieldValue.arrayRemove(g)) }) { Text("$g ✕", color = OnBackground) } }
                        if (t.guests.size < t.seats) aPlacer.forEach { g ->
                            TextButton(onClick = { ref.document(t.id).update("guests", FieldValue.arrayUnion(g)) }) { Text("+ $g", color = TogezerMint) }
                        }
                    }
                }
            }
        }
    }
}
