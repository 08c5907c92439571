package fr.fendaro.togezer.features.extra

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Icône de chaque onglet de l'éditeur. */
val NTEditTab.icon: ImageVector
    get() = when (this) {
        NTEditTab.INFOS -> Icons.Default.Info
        NTEditTab.LIEUX -> Icons.Default.Place
        NTEditTab.INVITES -> Icons.Default.Group
        NTEditTab.THEME -> Icons.Default.Palette
    }

/** Pastille ronde avec l'initiale d'un invité (violet pour un événement, gris sinon). */
@Composable
fun InviterAvatar(name: String, isEvent: Boolean) {
    Box(Modifier.size(32.dp).clip(CircleShape).background(if (isEvent) TogezerViolet.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
        Text(name.trim().take(1).uppercase(), color = OnBackground, fontWeight = FontWeight.Bold)
    }
}

private val NT_COULEURS = listOf("#6C5CE7", "#F14F9B", "#3AF4B0", "#0BF7F8", "#EFC245", "#FF7675")

/**
 * Éditeur d'un événement privé (privateEvents/{ntId}) : infos, lieux, invités et thème, enregistrés
 * ensemble par saveNtEdit.
 */
@Composable
fun NTEditScreen(ntId: String, onDismiss: () -> Unit) {
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(NTEditTab.INFOS) }
    val title = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("") }
    val themeColor = remember { mutableStateOf("#6C5CE7") }
    val places = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val invitees = remember { mutableStateOf<List<String>>(emptyList()) }
    val isSaving = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val saisie1 = remember { mutableStateOf("") }
    val saisie2 = remember { mutableStateOf("") }
    LaunchedEffect(ntId) {
        val doc = runCatching { db.collection("privateEvents").document(ntId).get().await() }.getOrNull() ?: run {
            Toast.makeText(context, "Impossible de charger l'événement", Toast.LENGTH_SHORT).show()
            return@LaunchedEffect
        }
        title.value = doc.getString("title") ?: ""
        kind.value = doc.getString("kind") ?: ""
        themeColor.value = doc.getString("themeColor") ?: "#6C5CE7"
        places.value = (doc.get("places") as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.let { m -> (m["name"] as? String ?: "") to (m["address"] as? String ?: "") } }
        invitees.value = (doc.get("invitees") as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.let { m -> m["name"] as? String ?: m["displayName"] as? String } }
        loaded.value = true
    }
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("✏️ ${title.value}", color = OnBackground, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("✕") }
        }
        val tabs = NTEditTab.entries
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(tabs.size) { i -> with(NTEditTabItem(tabs, tab)) { invoke(i) } }
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (tab.value) {
                NTEditTab.INFOS -> item {
                    OutlinedTextField(title.value, { title.value = it }, label = { Text("Titre") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(kind.value, { kind.value = it }, label = { Text("Type") }, modifier = Modifier.fillMaxWidth())
                }
                NTEditTab.LIEUX -> {
                    val l = places.value
                    items(l.size) { i -> with(NTEditPlaceItem(l, places)) { invoke(i) } }
                    item {
                        OutlinedTextField(saisie1.value, { saisie1.value = it }, label = { Text("Lieu") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(saisie2.value, { saisie2.value = it }, label = { Text("Adresse") }, modifier = Modifier.fillMaxWidth())
                        TextButton(enabled = saisie1.value.isNotBlank(), onClick = {
                            places.value = places.value + (saisie1.value.trim() to saisie2.value.trim()); saisie1.value = ""; saisie2.value = ""
                        }) { Text("+ Ajouter") }
                    }
                }
                NTEditTab.INVITES -> {
                    val l = invitees.value
                    items(l.size) { i -> with(NTEditInviteeItem(l, invitees)) { invoke(i) } }
                    item {
                        OutlinedTextField(saisie1.value, { saisie1.value = it }, label = { Text("Nom") }, modifier = Modifier.fillMaxWidth())
                        TextButton(enabled = saisie1.value.isNotBlank(), onClick = { invitees.value = invitees.value + saisie1.value.trim(); saisie1.value = "" }) { Text("+ Ajouter") }
                    }
                }
                NTEditTab.THEME -> item {
                    val pastille = NtEditItemContent(NT_COULEURS, themeColor)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) { items(NT_COULEURS.size) { i -> pastille(this, i) } }
                }
            }
        }
        Button(
            onClick = { scope.launch { saveNtEdit(db, ntId, context, onDismiss, isSaving, title, kind, themeColor, places, invitees) } },
            enabled = loaded.value && !isSaving.value && title.value.isNotBlank(), modifier = Modifier.fillMaxWidth(),
        ) { Text(if (isSaving.value) "…" else "Enregistrer") }
    }
}
