/*
 * Builds the last step of posting a pulse and the dialog that picks its audience.
 * PulseConfirmationView keeps the typed text, the chosen audience and two send flags, and it
 * extracts hashtags from the text again on every recomposition to show them as chips. Sending
 * hands the trimmed text, the tags and the audience to the caller's onConfirm through
 * sendPulseAndReport, which also receives setters for the sending and success flags. Success swaps
 * the button for a message and closes the view after a short delay. AudiencePickerSheet starts
 * with Public only, then loads the user's bands and contacts as further choices.
 */
package fr.fendaro.togezer.features.pulse

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.user.MonEntourage
import fr.fendaro.togezer.data.user.NomAffiche
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Les mots-dièse d'un texte, sans le « # », sans doublon, dans l'ordre : « #Parc au #parc » → [parc]. */
internal fun hashtagsDe(texte: String): List<String> =
    Regex("#([\\p{L}0-9_]+)").findAll(texte).map { it.groupValues[1].lowercase() }.distinct().toList()

/**
 * Dernière étape d'un pulse : la photo, ce que je raconte (les #mots deviennent des mots-clés),
 * qui peut le voir, puis l'envoi ; un envoi réussi affiche une confirmation et ferme.
 */
@Composable
fun PulseConfirmationView(
    bitmap: Bitmap,
    mediaFile: File,
    modeId: String,
    onConfirm: suspend (String, List<String>, Audience) -> Result<String>,
    onAnnuler: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var texte by remember { mutableStateOf("") }
    // Defaults to Public; only the picker changes it.
    var audience by remember { mutableStateOf<Audience>(Audience.Public) }
    var choisir by remember { mutableStateOf(false) }
    // envoi disables the send button while a send runs; reussi replaces that button and triggers
    // the delayed close.
    var envoi by remember { mutableStateOf(false) }
    var reussi by remember { mutableStateOf(false) }
    // Tags follow the text as it is typed. The pattern accepts letters of any script, digits and
    // underscore, so #café-bar yields café and stops at the hyphen.
    val tags = hashtagsDe(texte)
    // After a success, waits 1200 ms so the confirmation is visible, then reuses onAnnuler to
    // close.
    LaunchedEffect(reussi) { if (reussi) { delay(1200); onAnnuler() } }

    Surface(Modifier.fillMaxSize(), color = BackgroundDark, contentColor = Color.White) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.pulse_nouveau_pulse), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onAnnuler) { Icon(Icons.Default.Close, null, tint = Color.White) }
            }
            Image(bitmap.asImageBitmap(), null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)))
            // The media file is only named, and only when it exists on disk.
            if (mediaFile.exists()) Text("🎙️ " + mediaFile.name, color = OnSurfaceMuted, fontSize = 12.sp)
            OutlinedTextField(texte, { texte = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.pulse_quoi_de_neuf)) },
                placeholder = { Text(stringResource(R.string.pulse_ex_parc)) }, minLines = 2)
            if (tags.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip comes from PulseCardItemsContent, the same builder the feed cards use
                // for their tags.
                items(tags.size) { i -> PulseCardItemsContent(tags)(this, i) }
            }
            Text(stringResource(R.string.pulse_qui_peut_voir), color = OnSurfaceMuted, fontSize = 12.sp)
            // Tapping the audience card opens the picker drawn at the end of this function.
            Surface(Modifier.fillMaxWidth().clickable { choisir = true }, shape = RoundedCornerShape(12.dp), color = TogezerDark2) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(audience.emoji, fontSize = 20.sp)
                    Column(Modifier.padding(start = 10.dp)) { Text(audience.label, fontWeight = FontWeight.Bold); Text(audience.subtitle, color = OnSurfaceMuted, fontSize = 11.sp) }
                }
            }
            // envoi is set before the launch so a second tap can't start another send; the tags
            // were computed from the untrimmed text, which gives the same list.
            if (reussi) Text("✓ " + ctx.getString(R.string.points_action_pulse_send), color = TogezerMint, fontWeight = FontWeight.Bold)
            else Button(enabled = !envoi, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = TogezerMint, contentColor = Color.Black), onClick = {
                envoi = true
                scope.launch { sendPulseAndReport(onConfirm, texte.trim(), tags, audience, ctx, { envoi = it }, { reussi = it }) }
            }) { Text(stringResource(R.string.pulse_envoyer_le_pulse), fontWeight = FontWeight.Bold) }
        }
    }
    // Picking updates the audience card and closes the sheet; dismissing keeps the previous
    // audience.
    if (choisir) AudiencePickerSheet(audience, onSelect = { audience = it; choisir = false }, onDismiss = { choisir = false })
}

/** Qui verra le pulse : tout Togezer, une de mes bandes, ou un de mes contacts. */
@Composable
fun AudiencePickerSheet(selected: Audience, onSelect: (Audience) -> Unit, onDismiss: () -> Unit) {
    // Starts with Public alone so the dialog has a choice before loading finishes; the list is
    // replaced once bands and contacts arrive.
    var choix by remember { mutableStateOf<List<Audience>>(listOf(Audience.Public)) }
    LaunchedEffect(Unit) {
        // When no user is signed in, only Public is offered.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        // A failed band query gives no bands, and documents without a string name are dropped.
        val bandes = runCatching { audiencePickerSnapshot(FirebaseFirestore.getInstance(), uid).documents }.getOrDefault(emptyList())
            .mapNotNull { d -> d.getString("name")?.let { Audience.Band(d.id, it) } }
        // The user's own uid is removed from the entourage list.
        val proches = runCatching { MonEntourage.uids().filter { it != uid } }.getOrDefault(emptyList())
        val publics = runCatching { ProfilsPublics.charger(proches) }.getOrDefault(emptyMap())
        // A contact needs a loaded public profile with a non-blank public name. For example, three
        // uids with one missing profile give two contacts, sorted by name.
        val contacts = proches.mapNotNull { u -> publics[u]?.let { NomAffiche.`public`(it) }?.takeIf { it.isNotBlank() }?.let { Audience.Contact(u, it) } }.sortedBy { it.name }
        // Final order: Public, then bands in query order, then contacts alphabetically.
        choix = listOf(Audience.Public) + bandes + contacts
    }
    // There is no confirm button: tapping a row or its radio calls onSelect directly, and the
    // caller closes the sheet.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text(stringResource(R.string.pulse_qui_peut_voir)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                choix.forEach { a ->
                    Row(Modifier.fillMaxWidth().clickable { onSelect(a) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The radio is on for the entry equal to selected.
                        RadioButton(selected = a == selected, onClick = { onSelect(a) })
                        Text("${a.emoji} ${a.label}", modifier = Modifier.weight(1f))
                        Text(a.subtitle, color = OnSurfaceMuted, fontSize = 11.sp)
                    }
                }
            }
        },
    )
}
