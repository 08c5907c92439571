/*
 * Shows a card proposing to turn an event's participants into a band, using the suggestion from
 * ProgressiveEnrichment.shouldSuggestBand. The suggestion lives in local state, and both buttons
 * clear it so the card disappears at once. Creating runs in a coroutine: it calls creerBande, then
 * adds the participants' UIDs to the matching Firestore groups document. Dismissing instead
 * records the choice through ProgressiveEnrichment.dismissBandSuggestion.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.ProgressiveEnrichment
import fr.fendaro.togezer.features.social.BandFormData
import fr.fendaro.togezer.features.social.creerBande
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Sous les participants d'un événement à trois ou plus : la bande que [ProgressiveEnrichment]
 * propose d'en faire (une fois par événement), créée avec eux en un tap, ou écartée.
 */
@Composable
fun SuggestionBandeEvenement(eventId: String, titre: String, participants: List<ParticipantUI>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state is keyed on the event id and on whether there are at least three participants. It
    // is recomputed when the event changes or the count crosses three, but not for other changes
    // to the participant list.
    var suggestion by remember(eventId, participants.size >= 3) {
        mutableStateOf(ProgressiveEnrichment.shouldSuggestBand(ctx, titre, participants.map { it.name }))
    }
    // A null suggestion renders nothing, so the card only appears when ProgressiveEnrichment
    // returns one.
    val s = suggestion ?: return
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)).background(SurfaceDark).padding(12.dp)) {
        Text("${s.emoji} ${s.name}", color = OnBackground, fontWeight = FontWeight.Bold)
        Text(s.participantNames.joinToString(", "), color = OnSurfaceMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
            // The card is hidden before the coroutine starts, so the button cannot be tapped again
            // to launch a second creation.
            Button(onClick = {
                suggestion = null
                scope.launch {
                    try {
                        // The update below targets groups/{bande.id}, the id carried by the same
                        // object that was passed to creerBande.
                        val bande = BandFormData(name = s.name, emoji = s.emoji)
                        creerBande(bande)
                        // Participants without a UID are skipped, and if none remain no update is
                        // sent. arrayUnion adds UIDs without duplicating any already in
                        // memberUIDs.
                        val membres = participants.mapNotNull { it.firebaseUID }
                        if (membres.isNotEmpty()) FirebaseFirestore.getInstance().collection("groups").document(bande.id)
                            .update("memberUIDs", FieldValue.arrayUnion(*membres.toTypedArray())).await()
                    } catch (e: Exception) {
                        // Cancellation is rethrown so the scope can cancel normally. Any other
                        // failure is swallowed, and the card stays hidden.
                        if (e is kotlinx.coroutines.CancellationException) throw e
                    }
                }
            }) { Text(stringResource(R.string.microgaps_creer_la_bande)) }
            // Only this button calls dismissBandSuggestion; creating the band does not.
            TextButton(onClick = { ProgressiveEnrichment.dismissBandSuggestion(ctx); suggestion = null }) {
                Text(stringResource(R.string.demande_plus_tard))
            }
        }
    }
}
