/*
 * Creates a new trip document from a form. dateViree turns the two typed dates into Timestamps or
 * null. CreateTripScreen keeps the form in remembered states and lists the friends to invite by
 * name. The create button builds the trip map, tries to geocode the destination to add
 * coordinates, then adds the map to the trips collection. The creator is stored as organiser and
 * as the only member with a uid; invitees are name-only pending entries. onCreated gets the new
 * document id on success.
 */
package fr.fendaro.togezer.features.detail

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.spots.RechercheAdresse
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Locale
import fr.fendaro.togezer.features.detail.`ComposableSingletons$CreateTripScreenKt` as C

/** Une date saisie « jj/mm/aaaa » en Timestamp ; null si vide ou illisible. */
internal fun dateViree(saisie: String): Timestamp? = saisie.trim().takeIf { it.isNotEmpty() }?.let {
    // Parsing is strict: with isLenient false an impossible date such as "31/02/2024" gives null
    // instead of rolling over into March. Any parse exception is caught by runCatching. A valid
    // date becomes midnight of that day in the device time zone.
    runCatching { SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { isLenient = false }.parse(it) }.getOrNull()?.let { d -> Timestamp(d) }
}

/**
 * Nouvelle virée (trips/{id}) : nom, destination (située par le géocodeur), dates et les potes à
 * embarquer (par leur nom) ; j'en suis l'organisateur et le premier membre. [onCreated] reçoit l'id de la virée créée.
 */
@Composable
fun CreateTripScreen(onDismiss: () -> Unit, onCreated: (String) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val titre = remember { mutableStateOf("") }
    val destination = remember { mutableStateOf("") }
    val debut = remember { mutableStateOf("") }
    val fin = remember { mutableStateOf("") }
    val saisieInvite = remember { mutableStateOf("") }
    // Holds the invitee names as typed; each add appends one entry.
    val invites = remember { mutableStateOf(listOf<String>()) }
    // Goes true on the create tap and back to false only on failure. While true, the create button
    // is disabled; after a success it stays true.
    val enCours = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp)) {
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { C.newTripTitle() }
                IconButton(onClick = onDismiss) { C.closeIcon() }
            }
        }
        item { OutlinedTextField(titre.value, { titre.value = it }, label = { Text("Nom de la virée") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(destination.value, { destination.value = it }, label = { Text("Destination") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(debut.value, { debut.value = it }, label = { Text("Du (jj/mm/aaaa)") }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(fin.value, { fin.value = it }, label = { Text("Au (jj/mm/aaaa)") }, singleLine = true, modifier = Modifier.weight(1f))
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(saisieInvite.value, { saisieInvite.value = it }, label = { Text("Un pote à embarquer") }, singleLine = true, modifier = Modifier.weight(1f))
                // Adds the trimmed name and empties the field. The button is disabled while the
                // input is blank.
                TextButton(enabled = saisieInvite.value.isNotBlank(), onClick = { invites.value = invites.value + saisieInvite.value.trim(); saisieInvite.value = "" }) { Text("+ Ajouter") }
            }
        }
        // Rows are laid out by position. The remove icon filters out the entry at index i, so
        // removing index 1 from [a, b, c] leaves [a, c].
        items(invites.value.size) { i ->
            Row(Modifier.clip(RoundedCornerShape(16.dp)).background(SurfaceDark).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(invites.value[i], color = OnBackground, fontSize = 13.sp)
                Box(Modifier.padding(start = 6.dp).clickable { invites.value = invites.value.filterIndexed { j, _ -> j != i } }) { C.removeInviteIcon() }
            }
        }
        item(content = C.bottomSpacer)
    }
            GradientButton(Icons.Default.Check, "Créer la virée", listOf(TogezerCyan, TogezerMint), Color.Black,
                enabled = !enCours.value && titre.value.isNotBlank()) {
                // Without a signed-in user the tap does nothing and enCours stays false.
                val moi = FirebaseAuth.getInstance().currentUser ?: return@GradientButton
                enCours.value = true
                val nom = moi.displayName.orEmpty()
                // Empty or unreadable dates are stored as null. memberUIDs holds only the creator.
                // Invitees appear in members with displayName and status "pending" but no
                // firebaseUID. status starts as "draft", and createdAt comes from the device
                // clock.
                val viree = hashMapOf<String, Any?>(
                    "title" to titre.value.trim(), "destination" to destination.value.trim(),
                    "startDate" to dateViree(debut.value), "endDate" to dateViree(fin.value),
                    "organizerUID" to moi.uid, "organizerName" to nom, "memberUIDs" to listOf(moi.uid),
                    "members" to listOf(mapOf("displayName" to nom, "firebaseUID" to moi.uid, "status" to "accepted")) +
                        invites.value.map { mapOf("displayName" to it, "status" to "pending") },
                    "status" to "draft", "createdAt" to Timestamp.now(),
                )
                // Geocoding runs first in the coroutine. Only a Trouve result with at least one
                // suggestion adds latitude and longitude, taken from the first suggestion;
                // otherwise the trip is saved without coordinates. The lookup uses the destination
                // field's current, untrimmed text.
                scope.launch {
                    // La destination située : « Mes potes ici » cherche autour d'elle.
                    (RechercheAdresse.chercher(context, destination.value) as? RechercheAdresse.Issue.Trouve)?.suggestions?.firstOrNull()
                        ?.let { viree["latitude"] = it.latitude; viree["longitude"] = it.longitude }
                    // On success a toast is shown and onCreated gets the new document's id. On
                    // failure the error message is shown in a toast and enCours is reset, so the
                    // button works again.
                    runCatching { FirebaseFirestore.getInstance().collection("trips").add(viree).await() }
                        .onSuccess { Toast.makeText(context, "Virée créée ✈️", Toast.LENGTH_SHORT).show(); onCreated(it.id) }
                        .onFailure { Toast.makeText(context, "Erreur: ${it.message}", Toast.LENGTH_SHORT).show(); enCours.value = false }
                }
            }
    }
}
