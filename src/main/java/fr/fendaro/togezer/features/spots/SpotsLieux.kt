/*
 * Builds the parts of the Spots tab that sit around the map: the category filter chips, the
 * outcome of an address search, one row per place, and the detail dialog of a place. Every choice
 * goes back through a callback, so the caller owns the filter, the search outcome and which place
 * is open. The detail dialog loads the place's reviews from Firestore through chargerAvis when it
 * opens. While a rating is being written, PlaceRatingSheet takes the dialog's place, and a saved
 * rating goes to the front of the list without another read.
 */
package fr.fendaro.togezer.features.spots

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.spots.PlaceCategory
import fr.fendaro.togezer.data.spots.RechercheAdresse
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.util.Date
import kotlinx.coroutines.tasks.await

/** Les puces de catégorie ; la catégorie choisie une seconde fois retire le filtre. */
@Composable
internal fun SpotsFiltres(filtre: PlaceCategory?, onFiltre: (PlaceCategory?) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip order follows PlaceCategory.entries. Tapping the selected chip sends null, so
        // at most one category filters at a time.
        items(PlaceCategory.entries) { c ->
            FilterChip(selected = filtre == c, onClick = { onFiltre(if (filtre == c) null else c) }, label = { Text("${c.emoji} ${c.label}") })
        }
    }
}

/** Ce que la recherche d'adresse a donné : des suggestions à choisir, ou pourquoi il n'y en a pas. */
@Composable
internal fun SpotsIssueRecherche(issue: RechercheAdresse.Issue?, onChoix: (RechercheAdresse.Suggestion) -> Unit, onEffacer: () -> Unit) {
    // Each of the three failure outcomes maps to its own message resource. A found outcome has no
    // message and shows its suggestions instead.
    val message = when (issue) {
        // A null outcome means no search result is pending, so nothing is drawn, not even the
        // clear button.
        null -> return
        is RechercheAdresse.Issue.Trouve -> null
        RechercheAdresse.Issue.Aucune -> R.string.spots_recherche_aucune
        RechercheAdresse.Issue.Indisponible -> R.string.spots_recherche_indisponible
        RechercheAdresse.Issue.Echec -> R.string.spots_recherche_echec
    }
    Column {
        if (message != null) Text(stringResource(message), color = OnSurfaceMuted, fontSize = 13.sp)
        (issue as? RechercheAdresse.Issue.Trouve)?.suggestions?.forEach { s ->
            Text("${s.titre} · ${s.detail}", color = Color.White, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().clickable { onChoix(s) }.padding(vertical = 6.dp))
        }
        // The clear button shows for every non-null outcome, found or not, and only calls
        // onEffacer. The caller resets both the query and the outcome.
        TextButton(onClick = onEffacer) { Text(stringResource(R.string.spots_recherche_effacer), color = OnSurfaceMuted) }
    }
}

/**
 * One tappable card per place: the category emoji, the name in bold, and a muted second line under
 * it.
 */
@Composable
internal fun SpotsLieuLigne(lieu: LieuSpot, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(SurfaceDark, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp)) {
        Text(lieu.category.emoji, fontSize = 22.sp, modifier = Modifier.padding(end = 10.dp))
        Column {
            Text(lieu.name, color = Color.White, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before the join, e.g. an empty address and an owner name
            // give just the owner name. When both are blank the second line is left out.
            val sous = listOf(lieu.address, lieu.owner).filter { it.isNotBlank() }.joinToString(" · ")
            if (sous.isNotEmpty()) Text(sous, color = OnSurfaceMuted, fontSize = 12.sp)
        }
    }
}

/** Lit les avis d'un lieu, écrits par PlaceRatingSheet dans `places/{id}/reviews`. */
internal suspend fun chargerAvis(db: FirebaseFirestore, placeId: String): List<PlaceReview> =
    db.collection("places").document(placeId).collection("reviews").get().await().documents.map { d ->
        PlaceReview(
            id = d.id,
            rating = d.getLong("rating")?.toInt() ?: 0,
            comment = d.getString("comment") ?: "",
            visitedAt = when (val v = d.get("visited")) { is Date -> v; is Timestamp -> v.toDate(); else -> Date() },
            authorUID = d.getString("authorId") ?: "",
            authorName = d.getString("authorName") ?: "",
        )
    }.sortedByDescending { it.visitedAt }

/** Un lieu ouvert depuis la liste : ses avis, et « Noter ce lieu » qui ouvre PlaceRatingSheet. */
@Composable
internal fun SpotsLieuDetail(lieu: LieuSpot, onDismiss: () -> Unit) {
    // The same Firestore instance is kept across recompositions for the review load.
    val db = remember { FirebaseFirestore.getInstance() }
    // The list is keyed on lieu.id, so another place starts from an empty list instead of showing
    // the previous place's reviews.
    var avis by remember(lieu.id) { mutableStateOf<List<PlaceReview>>(emptyList()) }
    // While this is true, the rating sheet replaces the detail inside the same dialog.
    var noter by remember { mutableStateOf(false) }
    // The load runs once per place id. Any exception from the read or the mapping leaves the list
    // empty instead of ending the dialog.
    LaunchedEffect(lieu.id) { avis = runCatching { chargerAvis(db, lieu.id) }.getOrDefault(emptyList()) }
    // usePlatformDefaultWidth = false lets the content span the whole screen width, which the
    // fillMaxSize below relies on.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        if (noter) {
            // A saved rating is put in front of the local list, so the stars and the list update
            // without a new read. The sheet's onDismiss returns to the detail.
            PlaceRatingSheet(
                placeName = lieu.name, placeCategoryEmoji = lieu.category.emoji, placeId = lieu.id,
                onSave = { r -> avis = listOf(r) + avis }, onDismiss = { noter = false },
            )
        } else {
            Column(Modifier.fillMaxSize().background(BackgroundDark).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${lieu.category.emoji} ${lieu.name}", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (lieu.address.isNotBlank()) Text(lieu.address, color = OnSurfaceMuted)
                // The average is rounded to whole stars, e.g. ratings 4, 5 and 5 average 4.67 and
                // show 5. The stars are hidden when there are no reviews, since the average of an
                // empty list is NaN.
                if (avis.isNotEmpty()) StarsView(rating = Math.round(avis.map { it.rating }.average()).toInt())
                Button(onClick = { noter = true }, colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)) { Text("Noter ce lieu", color = Color.Black) }
                // weight(1f) gives the review list the height left between the header and the
                // close button.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(avis.size, key = PlaceItemKey({ it.id }, avis), contentType = PlaceItemContentType(PlaceItemsNullKey, avis)) { i ->
                        PlaceReviewItemContent(avis)(this, i)
                    }
                }
                // The close button only calls onDismiss; the caller decides when the dialog goes
                // away.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.close), color = OnSurfaceMuted) }
            }
        }
    }
}
