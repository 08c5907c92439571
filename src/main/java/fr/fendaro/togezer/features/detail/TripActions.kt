/*
 * Provides the dialogs and helpers behind a trip's actions, all working on documents in the
 * Firestore trips collection. They cover deleting a trip, voting on a date poll, listing friends
 * whose shared position is near the trip, and building a retrospective summary. Writes run in each
 * dialog's coroutine scope, and runCatching absorbs their failures. The poll dialog writes back
 * the whole datePoll array, built from the options it was given, so its display changes only when
 * the caller passes new options. distanceKm serves the nearby-friends filter, and retrospective
 * turns trip values into the lines shown by TripRetroDialog.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.map.PresenceService
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * This is a getter, so the collection reference is looked up on the Firestore instance at each
 * use.
 */
private val trips get() = FirebaseFirestore.getInstance().collection("trips")

/** Supprime la virée trips/[tripId] après confirmation, puis ferme le détail ([onDeleted]). */
@Composable
internal fun TripDeleteDialog(tripId: String, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    // Confirming launches the delete in this scope. onDeleted runs only if the delete succeeds;
    // otherwise the dialog stays open.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.tripdetail_supprimer_la_viree)) },
        confirmButton = { TextButton({ scope.launch { runCatching { trips.document(tripId).delete().await() }.onSuccess { onDeleted() } } }) { Text("Supprimer") } },
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } },
    )
}

/**
 * Sondage de dates d'une virée : trips/{id}.datePoll = [{date, votes: [uid]}] ; un tap sur une date
 * ajoute ou retire mon vote, et chacun peut proposer une date.
 */
@Composable
internal fun TripDatePollDialog(tripId: String, options: List<Map<*, *>>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // This is an empty string when nobody is signed in.
    val moi = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    val saisie = remember { mutableStateOf("") }
    // Replaces the entire datePoll field with the given list. A failed update is dropped without
    // any feedback.
    fun ecrire(nouvelles: List<Map<*, *>>) = scope.launch { runCatching { trips.document(tripId).update("datePoll", nouvelles).await() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.tripdetail_sondage_date)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                options.forEachIndexed { i, o ->
                    val votes = (o["votes"] as? List<*>).orEmpty().filterIsInstance<String>()
                    Row(Modifier.fillMaxWidth().clickable {
                        // Rebuilds only option i, keeping just its date and a votes list with my
                        // uid toggled. For example, votes [a] with me as b becomes [a, b], and a
                        // second tap gives [a] again. Other keys on that option are not carried
                        // over.
                        ecrire(options.mapIndexed { j, p -> if (j != i) p else mapOf("date" to p["date"], "votes" to (if (moi in votes) votes - moi else votes + moi)) })
                    }.padding(vertical = 6.dp)) {
                        Text((if (moi in votes) "✓ " else "") + (o["date"] as? String ?: ""), color = if (moi in votes) TogezerMint else OnBackground, modifier = Modifier.weight(1f))
                        Text("${votes.size}", color = OnSurfaceMuted)
                    }
                }
                // The typed date drives the Ajouter button, which is enabled only when the text is
                // not blank. Adding appends the trimmed date with my vote already on it, then
                // clears the field.
                OutlinedTextField(saisie.value, { saisie.value = it }, label = { Text("Proposer une date") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(enabled = saisie.value.isNotBlank(), onClick = {
                ecrire(options + mapOf("date" to saisie.value.trim(), "votes" to listOf(moi))); saisie.value = ""
            }) { Text("Ajouter") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Fermer") } },
    )
}

/** Distance approchée en km entre deux points (équirectangulaire, assez juste à l'échelle d'une ville). */
internal fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // x is the longitude gap in radians scaled by the cosine of the mean latitude, and y is the
    // latitude gap. The result is their hypotenuse times an Earth radius of 6371 km. For example,
    // two points 0.1° of latitude apart at the same longitude give 0.001745 × 6371 ≈ 11.1 km.
    val x = Math.toRadians(lng2 - lng1) * cos(Math.toRadians((lat1 + lat2) / 2))
    val y = Math.toRadians(lat2 - lat1)
    return sqrt(x * x + y * y) * 6371.0
}

/** « Mes potes ici » : les potes dont la position partagée (presences) est à moins de 30 km de la virée. */
@Composable
internal fun PotesIciDialog(lat: Double?, lng: Double?, onDismiss: () -> Unit) {
    // The presence flow is created once and collected as state. The list starts empty and updates
    // as presences change.
    val presences by remember { PresenceService.presencesFlow() }.collectAsState(emptyList())
    val moi = FirebaseAuth.getInstance().currentUser?.uid
    // Missing coordinates, or exactly 0,0, give an empty list. Otherwise, everyone except me
    // within 30 km inclusive is kept.
    val ici = if (lat == null || lng == null || (lat == 0.0 && lng == 0.0)) emptyList()
        else presences.filter { it.uid != moi && distanceKm(lat, lng, it.latitude, it.longitude) <= 30.0 }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("📍 Mes potes ici") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (ici.isEmpty()) Text("Aucun pote dans le coin pour l'instant.", color = OnSurfaceMuted, fontSize = 13.sp)
                // The non-null assertions are reached only when ici is non-empty, which requires
                // both coordinates to be non-null. The distance is rounded to whole kilometres.
                ici.forEach { Text("${it.statusEmoji} ${it.name} · ${"%.0f".format(distanceKm(lat!!, lng!!, it.latitude, it.longitude))} km", color = OnBackground) }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Fermer") } },
    )
}

/** Les lignes de la rétrospective d'une virée, tirées de ce que son document porte déjà. */
internal fun retrospective(debut: java.util.Date?, fin: java.util.Date?, membres: Int, depenses: List<TripExpenseUI>, hebergements: Int, transports: Int): List<String> {
    val total = depenses.sumOf { it.amount }
    // Uses the French locale, so 12.5 prints as "12,50 €".
    val euros = { v: Double -> String.format(java.util.Locale.FRANCE, "%.2f €", v) }
    // Counts whole days between the two dates, truncated and never below zero. For example, Friday
    // 18:00 to Sunday 10:00 is 40 hours, which gives 1 night. If either date is missing, the
    // nights line is dropped.
    val nuits = if (debut != null && fin != null) ((fin.time - debut.time) / 86_400_000L).coerceAtLeast(0) else null
    // Sums amounts per non-blank payer and keeps the largest. On a tie, maxByOrNull keeps the
    // first payer grouped. With no named payer there is no leader line.
    val meneur = depenses.filter { it.paidBy.isNotBlank() }.groupBy { it.paidBy }.mapValues { (_, l) -> l.sumOf { it.amount } }.maxByOrNull { it.value }
    // listOfNotNull drops the nights and leader lines when they are null. The per-person share
    // appears only when there is at least one member.
    return listOfNotNull(
        nuits?.let { "🗓️ $it nuit(s)" },
        "👥 $membres pote(s)",
        "💸 ${euros(total)}" + (if (membres > 0) " · ${euros(total / membres)} par pote" else ""),
        "🏠 $hebergements hébergement(s) · 🚗 $transports transport(s)",
        meneur?.let { "🏆 ${it.key} a le plus avancé (${euros(it.value)})" },
    )
}

/** « Rétro » : la rétrospective de la virée. */
@Composable
internal fun TripRetroDialog(lignes: List<String>, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("✨ " + stringResource(R.string.gapsbatch_retrospective)) },
    text = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { lignes.forEach { Text(it, color = OnBackground) } } },
    confirmButton = { TextButton(onDismiss) { Text("Fermer") } },
)
