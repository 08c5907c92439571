package fr.fendaro.togezer.features.extra2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.events.EventsRepository
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.extra.TimelineItem
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.text.SimpleDateFormat
import java.util.Locale

/** Ma timeline : les événements passés de l'utilisateur (organisés ou rejoints), du plus récent au plus ancien ; une ligne ouvre l'événement. */
@Composable
fun LifeTimelineScreen(uid: String, onDismiss: () -> Unit) {
    var souvenirs by remember { mutableStateOf<List<TimelineItem>?>(null) }
    LaunchedEffect(uid) {
        val maintenant = Timestamp.now()
        souvenirs = runCatching { EventsRepository().mesEvenements(uid) }.getOrDefault(emptyList())
            .filter { d -> d.getTimestamp("date")?.let { it < maintenant } == true && d.getBoolean("isCancelled") != true }
            .sortedWith(LifeTimelineComparator())
            .map { TimelineItem(it.id, it.getString("emoji") ?: "📅", it.getString("title") ?: "", it.getString("placeName") ?: "", it.getTimestamp("date")!!.toDate()) }
    }
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🕰️ Ma timeline", color = OnBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnBackground) }
        }
        val liste = souvenirs
        when {
            liste == null -> CircularProgressIndicator(color = TogezerMint)
            liste.isEmpty() -> Text("Aucun souvenir pour l'instant", color = OnSurfaceMuted)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(liste, key = { it.id }) { t ->
                    Row(Modifier.clickable { OuverturesDemandees.ouvrirEvenement(t.id) }, verticalAlignment = Alignment.CenterVertically) {
                        Text(t.emoji, fontSize = 28.sp, modifier = Modifier.padding(end = 12.dp))
                        Column {
                            Text(t.title, color = OnBackground, fontWeight = FontWeight.Bold)
                            Text(SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(t.date) + if (t.subtitle.isNotEmpty()) " · ${t.subtitle}" else "",
                                color = OnSurfaceMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
