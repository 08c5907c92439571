/*
 * Two happening screens. The map draws a marker per happening with a chip row below. Choosing a
 * chip animates the camera to it and opens a card whose actions call respondYes, a geo intent, or
 * a share chooser. The preferences sheet loads the user's happenings fields from users/{uid} once
 * into six local states. The Interrupteur rows and the other controls edit those states, and the
 * save button hands all six to savePreferences.
 */
package fr.fendaro.togezer.features.happening

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerInfoWindow
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * La carte des happenings : un repère chacun, la bande de cartes dessous ; la carte choisie
 * propose « J'y vais », le détail, l'itinéraire et le partage.
 */
@Composable
internal fun HappeningMap(happenings: List<Happening>, onDetails: (Happening) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val camera = rememberCameraPositionState { position = CameraPosition(LatLng(46.6, 2.5), 5f, 0f, 0f) }
    // The selection is local and is not cleared when the happenings list changes.
    var choisi by remember { mutableStateOf<Happening?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GoogleMap(Modifier.fillMaxWidth().height(260.dp), cameraPositionState = camera) {
            // One marker per happening, titled with its category emoji; tapping a marker does not
            // change the selection, only the chips do.
            happenings.forEach { h -> MarkerInfoWindow(MarkerState(LatLng(h.latitude, h.longitude)), title = "${h.category.emoji} ${h.title}") }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keying by id keeps each chip tied to its happening when the list changes.
            items(happenings, key = { it.id }) { h ->
                FilterChip(selected = choisi?.id == h.id, label = { Text("${h.category.emoji} ${h.title}", fontSize = 12.sp) }, onClick = {
                    choisi = h
                    scope.launch { camera.animate(CameraUpdateFactory.newLatLngZoom(LatLng(h.latitude, h.longitude), 13f)) }
                })
            }
        }
        choisi?.let { h ->
            Surface(shape = RoundedCornerShape(14.dp), color = TogezerDark2) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${h.category.emoji} ${h.title}", color = Color.White, fontWeight = FontWeight.Bold)
                    // Blank parts are dropped; for example, an empty place name leaves only the
                    // date.
                    Text(listOf(h.placeName, dateHappening(h.date)).filter { it.isNotBlank() }.joinToString(" · "), color = OnSurfaceMuted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Disabled when the happening is full or no one is signed in; runCatching
                        // swallows any respondYes failure, so none is shown.
                        Button(enabled = !h.isFull && FirebaseAuth.getInstance().currentUser != null, onClick = { scope.launch { runCatching { respondYes(h) } } },
                            colors = ButtonDefaults.buttonColors(containerColor = TogezerMint, contentColor = Color.Black), content = ComposableSingletonsHappeningMapAndPrefs.jyVaisLabel)
                        OutlinedButton(onClick = { onDetails(h) }, content = ComposableSingletonsHappeningMapAndPrefs.detailsLabel)
                    }
                    Row {
                        TextButton(onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${h.latitude},${h.longitude}?q=${h.latitude},${h.longitude}(${Uri.encode(h.title)})"))) }
                        }, content = ComposableSingletonsHappeningMapAndPrefs.syRendreLabel)
                        TextButton(onClick = {
                            val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${h.category.emoji} ${h.title} — ${h.placeName}, ${dateHappening(h.date)}")
                            runCatching { context.startActivity(Intent.createChooser(i, null)) }
                        }, content = ComposableSingletonsHappeningMapAndPrefs.partagerLabel)
                        // Clearing the selection hides the card but leaves the camera where it is.
                        TextButton(onClick = { choisi = null }, content = ComposableSingletonsHappeningMapAndPrefs.fermerLabel)
                    }
                }
            }
        }
    }
}

/**
 * Mes préférences happenings (`users/{uid}.happenings*`) : les recevoir, les catégories qui
 * m'intéressent, d'autres intérêts, être notifié, partager avec et inviter mon réseau.
 */
@Composable
internal fun HappeningPreferencesSheet(onDismiss: () -> Unit) {
    // These are the defaults shown until the load finishes, and they stay if a field is missing.
    val enabled = remember { mutableStateOf(true) }
    val categories = remember { mutableStateOf(setOf<String>()) }
    val interets = remember { mutableStateOf("") }
    val notify = remember { mutableStateOf(true) }
    val partage = remember { mutableStateOf(false) }
    val invite = remember { mutableStateOf(false) }
    // Runs once. If no one is signed in or the read fails it returns early and every default
    // stays; each field overrides only when present with the right type.
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        val d = runCatching { FirebaseFirestore.getInstance().collection("users").document(uid).get().await() }.getOrNull() ?: return@LaunchedEffect
        d.getBoolean("happeningsEnabled")?.let { enabled.value = it }
        (d.get("happeningsCategories") as? List<*>)?.let { l -> categories.value = l.filterIsInstance<String>().toSet() }
        d.getString("happeningsCustomInterests")?.let { interets.value = it }
        d.getBoolean("happeningsNotify")?.let { notify.value = it }
        d.getBoolean("happeningsShareWithNetwork")?.let { partage.value = it }
        d.getBoolean("happeningsInviteNetwork")?.let { invite.value = it }
    }
    Surface(Modifier.fillMaxSize(), color = BackgroundDark, contentColor = Color.White) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { ComposableSingletonsHappeningMapAndPrefs.preferencesHappeningsTitle() }
                IconButton(onClick = onDismiss, content = ComposableSingletonsHappeningMapAndPrefs.closeIcon)
            }
            Interrupteur(enabled, R.string.happeningmapandprefs_activer)
            Text(stringResource(R.string.happeningmapandprefs_qu_est_ce_qui), color = OnSurfaceMuted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                HappeningCategory.entries.forEach { c ->
                    val cle = c.name.lowercase()
                    // Tapping toggles membership in the selected set.
                    FilterChip(selected = cle in categories.value, onClick = { categories.value = if (cle in categories.value) categories.value - cle else categories.value + cle },
                        label = { Text("${c.emoji} ${c.labelFR}", fontSize = 12.sp) })
                }
            }
            OutlinedTextField(interets.value, { interets.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsHappeningMapAndPrefs.autresInteretsFieldLabel,
                placeholder = ComposableSingletonsHappeningMapAndPrefs.karaokeEscapeGamePlaceholder)
            Interrupteur(notify, R.string.happeningmapandprefs_notifier)
            Interrupteur(partage, R.string.happeningmapandprefs_partage_avec_ton_reseau)
            Interrupteur(invite, R.string.happeningmapandprefs_inviter_reseau)
            // Saving hands over all six states at once; onDismiss is passed along rather than
            // called here.
            Button(onClick = { savePreferences(onDismiss, enabled, categories, interets, notify, partage, invite) }, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = TogezerMint, contentColor = Color.Black), content = ComposableSingletonsHappeningMapAndPrefs.enregistrerLabel)
        }
    }
}

@Composable
private fun Interrupteur(etat: MutableState<Boolean>, label: Int) {
    Row(Modifier.fillMaxWidth().clickable { etat.value = !etat.value }, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), modifier = Modifier.weight(1f))
        Switch(etat.value, { etat.value = it })
    }
}
