/*
 * Full-screen sheet where the signed-in user picks which groups and which individual contacts may
 * see their location presence, then writes that choice to their Firestore user document. When it
 * opens, one effect reads the current audience from users/{uid}, the groups whose memberUIDs
 * contain the user, and the public profiles of the user's entourage. These results fill Compose
 * state that the two lists read. Tapping a row toggles its ID in one of two selection sets, and
 * the save action writes both sets back and closes the sheet once the write completes.
 */
package fr.fendaro.togezer.features.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.data.user.MonEntourage
import fr.fendaro.togezer.data.user.NomAffiche
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.theme.TogezerMint

import kotlinx.coroutines.tasks.await

import java.util.concurrent.CancellationException

@Composable
fun PresenceAudienceSheet(onDismiss: () -> Unit) {
    val db = remember { FirebaseFirestore.getInstance() }
    // Read once and kept for the sheet's life; with no signed-in user, uid is empty, which ends
    // loading at once and keeps the save button disabled.
    val uid = remember { FirebaseAuth.getInstance().currentUser?.uid ?: "" }

    // Selections are immutable sets replaced on every toggle, so each change is a new state value
    // that triggers recomposition; they can hold IDs absent from the loaded lists, and those are
    // kept and written back on save.
    var selectedGroupIds by remember { mutableStateOf(setOf<String>()) }
    var selectedUids by remember { mutableStateOf(setOf<String>()) }
    var bandes by remember { mutableStateOf(listOf<BandItem>()) }
    var contacts by remember { mutableStateOf(listOf<TogezerContactItem>()) }
    // Starts true so the empty-state blocks stay hidden until the load effect has finished.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }

    // Keyed on the remembered uid, so the load runs once while the sheet stays composed and is
    // cancelled when it leaves composition.
    LaunchedEffect(uid) {
        if (uid.isEmpty()) { loading = false; return@LaunchedEffect }
        // State is assigned step by step, so if a later query throws, earlier results such as the
        // selections and groups stay on screen while later lists stay empty.
        try {
            val userDoc = db.collection("users").document(uid).get().await()
            // A missing or non-map presence field, or a missing audience list, gives an empty
            // selection rather than an error.
            val presenceMap = userDoc.get("presence") as? Map<String, Any>
            selectedGroupIds = (presenceMap?.get("audienceGroupIDs") as? List<String>)?.toSet() ?: setOf()
            selectedUids = (presenceMap?.get("audienceUIDs") as? List<String>)?.toSet() ?: setOf()

            val groupsSnap = db.collection("groups").whereArrayContains("memberUIDs", uid).get().await()
            // Documents without a name are dropped; a missing emoji falls back to a default, and
            // memberCount is the size of memberUIDs, or 0 when that field is not a list.
            bandes = groupsSnap.documents.mapNotNull { doc ->
                BandItem(
                    id = doc.id,
                    name = doc.getString("name") ?: return@mapNotNull null,
                    emoji = doc.getString("emoji") ?: "\uD83D\uDC65",
                    memberCount = (doc.get("memberUIDs") as? List<*>)?.size ?: 0
                )
            }

            // Entourage UIDs are joined with their public profiles; the user's own uid is removed,
            // UIDs without a loaded profile or with a blank display name are dropped, and the rest
            // are sorted by name in plain string order, so uppercase initials come before
            // lowercase ones.
            val entourageUids = MonEntourage.uids()
            val publics = ProfilsPublics.charger(entourageUids)
            contacts = entourageUids
                .filter { it != uid }
                .mapNotNull { u ->
                    val profil = publics[u] ?: return@mapNotNull null
                    val nom = NomAffiche.`public`(profil)
                    if (nom.isBlank()) return@mapNotNull null
                    TogezerContactItem(uid = u, name = nom, avatarEmoji = "\uD83D\uDC64")
                }
                .sortedBy { it.name }
        } catch (e: CancellationException) {
            // Rethrown so the effect still stops on cancellation; any other exception is
            // swallowed, leaving whatever had been loaded before it.
            throw e
        } catch (_: Exception) {
        }
        // Reached after success or any non-cancellation failure, so the screen leaves its loading
        // state in both cases.
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Audience presence", maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Fermer", tint = Color.White)
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            if (saving) return@TextButton
                            saving = true
                            val presence = mapOf(
                                "audienceGroupIDs" to selectedGroupIds.toList(),
                                "audienceUIDs" to selectedUids.toList()
                            )
                            db.collection("users").document(uid)
                                .update(mapOf("presence" to presence))
                                .addOnCompleteListener {
                                    // saving was set before the write and checked at the top of
                                    // the handler, so a second tap arriving before recomposition
                                    // cannot start another update. The completion listener runs on
                                    // both success and failure, so the sheet closes either way.
                                    // The update replaces the whole presence field with just these
                                    // two keys.
                                    saving = false
                                    onDismiss()
                                }
                        },
                        enabled = !saving && !loading && uid.isNotEmpty()
                    ) {
                        // The button around this label is enabled only after loading ends, while
                        // no save is running, and when a uid exists.
                        Text("Enregistrer", maxLines = 1)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        },
        containerColor = Color.Black
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Selectionne les bandes qui pourront voir ta position lorsque le partage est active.",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp
                )
                Text(
                    "Seuls les membres de ces bandes verront ta position temps reel.",
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 11.sp
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("MES BANDES", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Shown only once loading has ended, whether the query found nothing or failed, so
                // no empty message flashes during the load.
                if (bandes.isEmpty() && !loading) {
                    EmptyBlock(Icons.Default.Group, "Aucune bande pour l'instant", "Cree une bande depuis l'onglet Potes pour partager ta presence.")
                } else {
                    bandes.forEach { item ->
                        val isSelected = selectedGroupIds.contains(item.id)
                        BandRow(item, isSelected) {
                            // Adds the id when absent and removes it when present; assigning the
                            // new set redraws the row with its new selection state.
                            selectedGroupIds = if (selectedGroupIds.contains(item.id))
                                selectedGroupIds - item.id else selectedGroupIds + item.id
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("CONTACTS INDIVIDUELS (Togezer)", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Same rule as for groups: shown only after loading, including when loading
                // failed.
                if (contacts.isEmpty() && !loading) {
                    EmptyBlock(Icons.Default.PersonSearch, "Aucun contact Togezer trouve", "Invite des amis a rejoindre Togezer.")
                } else {
                    contacts.forEach { item ->
                        val isSelected = selectedUids.contains(item.uid)
                        ContactRow(item, isSelected) {
                            // Same toggle as for groups, applied to the contact's uid.
                            selectedUids = if (selectedUids.contains(item.uid))
                                selectedUids - item.uid else selectedUids + item.uid
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * The whole row is clickable and calls onToggle; selection shows through the background tint and a
 * check or close icon, and that icon has no content description.
 */
@Composable
private fun BandRow(item: BandItem, isSelected: Boolean, onToggle: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle),
        shape = RoundedCornerShape(12.dp),
        color = if (isSelected) TogezerMint.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.04f)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(TogezerMint.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Hidden from accessibility, so the row is announced by its name and member count
                // only.
                Text(
                    item.emoji,
                    fontSize = 18.sp,
                    modifier = Modifier.clearAndSetSemantics { }
                )
            }
            Column(modifier = Modifier.padding(end = 8.dp)) {
                Text(item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Plural only above one: a count of 0 or 1 gives "membre", and 2 gives "membres".
                Text(
                    "${item.memberCount} membre${if (item.memberCount > 1) "s" else ""}",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp
                )
            }
            // The weighted spacer takes the remaining width, pushing the selection icon to the
            // row's end.
            Spacer(Modifier.fillMaxWidth().weight(1f))
            Icon(
                if (isSelected) Icons.Default.Check else Icons.Default.Close,
                contentDescription = null,
                tint = if (isSelected) TogezerMint else Color.White.copy(alpha = 0.3f)
            )
        }
    }
}

/**
 * Same surface, colours and toggle behaviour as BandRow, with an avatar built from the uid and
 * name instead of an emoji.
 */
@Composable
private fun ContactRow(item: TogezerContactItem, isSelected: Boolean, onToggle: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle),
        shape = RoundedCornerShape(12.dp),
        color = if (isSelected) TogezerMint.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.04f)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Hidden from accessibility, leaving the name text as the row's spoken label.
            AvatarUID(
                uid = item.uid,
                nomConnu = item.name,
                taille = 38.dp,
                couleur = TogezerMint,
                modifier = Modifier.clearAndSetSemantics { }
            )
            // weight(1f) gives the name the free width, so the icon sits at the end and long names
            // do not push it out.
            Text(item.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Icon(
                if (isSelected) Icons.Default.Check else Icons.Default.Close,
                contentDescription = null,
                tint = if (isSelected) TogezerMint else Color.White.copy(alpha = 0.3f)
            )
        }
    }
}

/**
 * Centred placeholder card for an empty section; the icon is decorative, with no content
 * description, so only the two texts are announced.
 */
@Composable
private fun EmptyBlock(icon: ImageVector, title: String, subtitle: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.04f)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White.copy(alpha = 0.25f))
            Text(title, color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
            Text(subtitle, color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
}
