/*
 * Shows the bottom of the news section in three stacked parts: tappable suggestions computed once
 * from the context, a scrollable row of interest chips, and news items loaded for the chosen
 * interests. An InterestsManager holds the selection. The composable keeps a copy of the selected
 * IDs in state, and that copy drives both the chip highlights and the news reload. Interests load
 * from local storage first, then remotely, and every chip toggle is written back remotely in the
 * background.
 */
package fr.fendaro.togezer.features.potes

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.ProgressiveEnrichment
import fr.fendaro.togezer.data.potes.InterestCategory
import fr.fendaro.togezer.data.potes.InterestsManager
import fr.fendaro.togezer.data.potes.NewsItem
import fr.fendaro.togezer.data.potes.NewsRepository
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import kotlinx.coroutines.launch

/**
 * Bas des Actus : les suggestions du moment ([ProgressiveEnrichment], selon l'ancienneté), mes
 * centres d'intérêt (gardés sur le téléphone et dans mon profil) et les actus qu'ils amènent.
 * [onSuggestion] reçoit l'action d'une suggestion touchée.
 */
@Composable
fun ActusInterets(onSuggestion: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered for the life of the composable and filled from local storage before the first
    // frame, so the chips can show a selection before the remote load ends.
    val interets = remember { InterestsManager(ctx).apply { loadFromLocal() } }
    // Snapshot of the manager's selection. After any change to the manager it must be reassigned,
    // because the chips and the news effect read only this copy.
    var choisis by remember { mutableStateOf(interets.selectedIDs) }
    var actus by remember { mutableStateOf<List<NewsItem>>(emptyList()) }
    val suggestions = remember { ProgressiveEnrichment.enrichedSuggestions(ctx) }
    // Runs once. After the remote load, refreshing the copy restarts the news effect if the
    // selection changed.
    LaunchedEffect(Unit) { interets.loadFromFirebase(); choisis = interets.selectedIDs }
    // Restarts on every new selection, cancelling any load still running, and replaces the whole
    // list with the result loaded for interets.selected.
    LaunchedEffect(choisis) { actus = NewsRepository().loadNews(interets.selected) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        suggestions.forEach { s ->
            Column(Modifier.fillMaxWidth().clickable { onSuggestion(s.action) }.padding(vertical = 6.dp)) {
                Text("${s.emoji} ${s.titleFR}", color = OnBackground, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(s.subtitleFR, color = OnSurfaceMuted, fontSize = 12.sp)
            }
        }
        Text("🗞️ Mes centres d'intérêt", color = OnBackground, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A tap toggles the id in the manager, refreshes the copy so the news reload starts,
            // and saves remotely in the composable's scope.
            InterestCategory.all.forEach { c ->
                FilterChip(selected = c.id in choisis, onClick = {
                    interets.toggle(c.id)
                    choisis = interets.selectedIDs
                    scope.launch { interets.saveToFirebase() }
                }, label = { Text(c.label) })
            }
        }
        actus.forEach { n ->
            Column(Modifier.fillMaxWidth().clickable(enabled = n.link.isNotBlank()) {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(n.link)))
            }.padding(vertical = 6.dp)) {
                Text(n.title, color = OnBackground, fontSize = 14.sp)
                Text(n.source, color = TogezerGold, fontSize = 11.sp)
            }
        }
    }
}
