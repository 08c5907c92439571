/*
 * Shows AI-suggested experiences for a trip. One suspend loader serves both the first load and
 * ↻/retry: it reads ExperienceSuggestionsManager's cache unless forced, otherwise it calls
 * TGZAIService and saves a non-empty answer. Two states carry the outcome: a null list means
 * loading, echec means the AI returned nothing, and otherwise the list is shown with each card
 * opening its booking link when it has one.
 */
package fr.fendaro.togezer.features.gamification

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.features.ai.TGZAIService
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch
import java.util.Date
import fr.fendaro.togezer.features.gamification.ComposableSingletonsExperienceSuggestionsManagerKt as S

/**
 * Les suggestions d'expériences d'une virée : lues dans le cache `experienceSuggestions/{tripId}`
 * tant qu'il a moins de 24 h, sinon demandées à l'IA puis mises en cache ; ↻ force une nouvelle
 * demande.
 */
@Composable
fun ExperienceSuggestionsSheet(
    tripId: String,
    destination: String,
    startDate: Date?,
    endDate: Date?,
    memberUIDs: List<String>,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    var suggestions by remember { mutableStateOf<List<ExperienceOffer>?>(null) }
    var echec by remember { mutableStateOf(false) }

    // The boolean is forceRefresh. When true the cache is not read at all; when false, a missing
    // or stale cache entry also falls through to the AI.
    val loadSuggestions: suspend (Boolean) -> Unit = { forceRefresh ->
        echec = false
        val cache = if (forceRefresh) null else ExperienceSuggestionsManager.shared.fetch(tripId)?.takeIf { it.isFresh() }
        if (cache != null) {
            suggestions = cache.suggestions
        } else {
            // Clearing the list shows the spinner for the whole AI request.
            suggestions = null
            // The group size is at least 1, so a trip with an empty member list is asked about one
            // person.
            val offres = TGZAIService.suggestExperiences(destination, startDate, endDate, memberUIDs.size.coerceAtLeast(1))
                .mapIndexed { i, s -> ExperienceOffer("$tripId-$i", s.title, s.description, s.category, s.price, bookingURL = s.url, provider = "togezer") }
            // An empty answer is not cached, so the next open asks the AI again; otherwise the
            // distinct categories are saved with the offers.
            if (offres.isEmpty()) echec = true
            else ExperienceSuggestionsManager.shared.save(tripId, offres, offres.map { it.category }.distinct(), "", memberUIDs)
            // The list is set even when empty; echec takes priority in the UI, so the retry button
            // shows instead of an empty list.
            suggestions = offres
        }
    }
    // Both wrappers are rebuilt only when a trip input changes and keep the loader from that
    // composition.
    val charger = remember(tripId, destination, startDate, endDate, memberUIDs) { ExperienceSuggestionsLoadFalse(loadSuggestions) }
    val rafraichir = remember(tripId, destination, startDate, endDate, memberUIDs) { ExperienceSuggestionsLoadTrue(loadSuggestions) }
    // The first load is keyed on tripId alone, so a change of destination or dates does not reload
    // until ↻ is tapped.
    LaunchedEffect(tripId) { charger() }

    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f)) { S.suggestionsIaTitle() }
            IconButton(onClick = { scope.launch { rafraichir() } }) { S.refreshIcon() }
            IconButton(onClick = onDismiss) { S.closeIcon() }
        }
        val liste = suggestions
        when {
            // echec is tested before the null list, so a failed load shows the retry button, not
            // the spinner.
            echec -> TextButton(onClick = { scope.launch { rafraichir() } }, content = S.reessayerLabel)
            liste == null -> CircularProgressIndicator(color = TogezerMint)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(liste) { o ->
                    Surface(
                        Modifier.fillMaxWidth().clickable(enabled = !o.bookingURL.isNullOrBlank()) { o.bookingURL?.let(uri::openUri) },
                        shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.05f),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(o.title, color = Color.White, fontWeight = FontWeight.Bold)
                            Text(o.description, color = OnSurfaceMuted, fontSize = 12.sp)
                            // For example, category "Food" with price 35.4 reads "Food · 35 €"; a
                            // blank category or a null or zero price is left out, and with neither
                            // the line is empty.
                            Text(listOfNotNull(o.category.ifBlank { null }, o.priceEur?.takeIf { it > 0 }?.let { "%.0f €".format(it) }).joinToString(" · "),
                                color = TogezerMint, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
