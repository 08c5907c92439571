/*
 * Creates, updates, lists and deactivates bands, which are documents in the Firestore "groups"
 * collection, and provides the Compose form sheet that drives those operations. The sheet keeps
 * every edit in one local form state. Its save button goes through saveBand, which either creates
 * a band (current user as owner and sole member, plus a points declaration) or merges an update
 * into an existing one. The invite button invites at once when editing, or saves first and then
 * invites when creating. Deactivation goes through BandesApi after a confirmation dialog, while
 * fetchBands and retirerDeLaBande work on the memberUIDs array that creation seeds.
 */
package fr.fendaro.togezer.features.social

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.tchatgz.BandesApi
import fr.fendaro.togezer.features.extra.jalon
import fr.fendaro.togezer.features.freemium.PointsService
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Single Firestore handle shared by every function here; every read and write below targets the
 * "groups" collection.
 */
private val db = FirebaseFirestore.getInstance()

private val emojiOptions = listOf(
    "🔥", "⭐", "💎", "🎉", "🎯", "🌊", "🏔️", "🎵",
    "🍕", "✈️", "🎮", "❤️", "🏠", "🎳", "🍺", "🌙"
)

/**
 * Each entry is passed to android.graphics.Color.parseColor when the swatches are drawn and saved
 * unchanged as colorHex, so every string must stay in a format parseColor accepts or composing the
 * sheet throws.
 */
private val colorOptions = listOf(
    "#6C5CE7", "#FD79A8", "#00CEC9", "#FDCB6E", "#00B894", "#E17055", "#0984E3", "#A29BFE"
)

/**
 * Null when nobody is signed in; creerBande, enregistrerBande and fetchBands use that null to skip
 * their work without raising an error.
 */
private fun getUid(): String? = FirebaseAuth.getInstance().currentUser?.uid

// ─── CRUD Firestore (logique pure, réutilisable) ─────────────────────────────

/**
 * Crée une bande dans Firestore et déclare l'action "BANDE_CREATE" pour les points.
 */
suspend fun creerBande(data: BandFormData) {
    // Signed out, it returns without writing or declaring points, and the caller cannot tell that
    // nothing happened.
    val uid = getUid() ?: return
    // The creator becomes both ownerUID and the only entry in memberUIDs, which is what the
    // whereArrayContains query in fetchBands later matches; createdAt is an ISO-8601 UTC string
    // from Instant.toString(), not a Firestore timestamp.
    val bande = mapOf(
        "id" to data.id,
        "name" to data.name,
        "emoji" to data.emoji,
        "colorHex" to data.colorHex,
        "description" to data.description,
        "memberUIDs" to listOf(uid),
        "ownerUID" to uid,
        "isFavorite" to data.isFavorite,
        "createdAt" to Date().toInstant().toString(),
        "familyIds" to emptyList<String>()
    )
    // set without merge replaces any existing document with this id entirely, so the uniqueness of
    // data.id is up to whoever builds the form data.
    db.collection("groups").document(data.id).set(bande).await()
    // Points are declared only after the write has completed; if set fails, the exception
    // propagates and no points are declared.
    PointsService.declarer(PointsService.Action.BANDE_CREATE, objet = data.id)
}

/**
 * Met à jour une bande existante dans Firestore.
 */
suspend fun enregistrerBande(data: BandFormData) {
    // Signed out, this returns normally, so saveBand succeeds and the sheet proceeds to onSaved
    // and onDismiss.
    if (getUid() == null) return  // requiert auth
    // memberUIDs, ownerUID, createdAt and familyIds are left out, so the merge keeps their stored
    // values; updatedAt uses the same string format as createdAt.
    val updates = mapOf(
        "id" to data.id,
        "name" to data.name,
        "emoji" to data.emoji,
        "colorHex" to data.colorHex,
        "description" to data.description,
        "isFavorite" to data.isFavorite,
        "updatedAt" to Date().toInstant().toString()
    )
    // merge overwrites only the listed fields; if no document has this id, one is created holding
    // just these fields, without owner or members.
    db.collection("groups").document(data.id).set(updates, SetOptions.merge()).await()
}

/**
 * Retire un UID du champ `memberUIDs` d'une bande Firestore (suppression d'un membre).
 *
 * Retourne `true` si l'écriture a réussi ; l'échec est journalisé.
 */
suspend fun retirerDeLaBande(bandeId: String, membre: String): Boolean {
    // Any exception from the update or its await, cancellation included, is captured here rather
    // than thrown, so the caller always gets a Boolean.
    val result = runCatching {
        db.collection("groups").document(bandeId)
            .update("memberUIDs", FieldValue.arrayRemove(membre))
            .await()
    }
    result.exceptionOrNull()?.let {
        // Only the first eight characters of each id are logged.
        Log.e("BandsCRUD", "🟥 retrait de ${membre.take(8)} dans ${bandeId.take(8)} : ${it.message}")
    }
    // Firestore's arrayRemove is a no-op for a value not in the array, so true means the write
    // succeeded, not that the member was present.
    return result.isSuccess
}

/**
 * Enregistre une bande : création si nouvelle, mise à jour sinon.
 */
suspend fun saveBand(data: BandFormData, isEditing: Boolean = false) {
    // isEditing alone picks the path: false runs creerBande, which overwrites the document and
    // resets members to the current user; true merges. Exceptions from either propagate to the
    // caller.
    if (isEditing) enregistrerBande(data) else creerBande(data)
}

// ─── Désactivation via BandesApi ─────────────────────────────────────────────

suspend fun desactiverBande(bandId: String): Boolean =
    BandesApi.desactiver(bandId).isSuccess

// ─── Firestore : Fetch bands ─────────────────────────────────────────────────

/**
 * Récupère les bandes de l'utilisateur depuis Firestore.
 * Retourne les documents bruts pour mapping flexible.
 */
suspend fun fetchBands(): List<Map<String, Any>> {
    // Signed-out users get an empty list, which looks the same as having no bands.
    val uid = getUid() ?: return emptyList()
    return try {
        // Matches every group whose memberUIDs contains the user, whether or not they own it.
        val snapshot = db.collection("groups")
            .whereArrayContains("memberUIDs", uid)
            .get()
            .await()
        // Only the field maps are returned, without the document id, so callers rely on the "id"
        // field that creerBande and enregistrerBande store.
        snapshot.documents.mapNotNull { it.data }
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so coroutine cancellation keeps propagating instead of
        // turning into an empty list.
        throw e  // rethrow — CancellationException doit remonter
    } catch (e: Exception) {
        // Every other failure is logged and reported as an empty list.
        Log.e("BandsCRUD", "fetchBands: ${e.message}")
        emptyList()
    }
}

// ─── Bottom Sheet Composable ─────────────────────────────────────────────────

@Composable
fun BandFormSheet(
    initial: BandFormData = BandFormData(),
    isEditing: Boolean = false,
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    /** Invitation optionnelle : si fournie, un bouton d'invitation est affiché. En édition,
     *  l'invitation est immédiate ; en création, la bande est d'abord enregistrée. */
    onInviter: ((bandId: String, bandName: String) -> Unit)? = null
) {
    // Holds all edits locally; each field change replaces it with a copy. remember has no key, so
    // a different initial passed later is ignored while the sheet stays composed.
    var form by remember { mutableStateOf(initial) }
    // Shared by both buttons: while true, both are disabled, so a second save cannot start in
    // parallel.
    var isSaving by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TogezerDark2)
            .padding(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (isEditing) "Modifier la bande" else "Nouvelle bande",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(Modifier.weight(1f))
            // Closes without saving; anything typed into form is discarded.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = null, tint = Color.White.copy(alpha = 0.5f))
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── Nom ──
        Text("NOM", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        Spacer(Modifier.height(8.dp))
        // The decorationBox draws the placeholder only while the name is empty and always calls
        // inner() so the field itself still renders.
        BasicTextField(
            value = form.name,
            onValueChange = { form = form.copy(name = it) },
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(12.dp))
                .padding(14.dp),
            decorationBox = { inner ->
                if (form.name.isEmpty()) Text("Les Inséparables", color = Color.White.copy(alpha = 0.25f), fontSize = 16.sp)
                inner()
            }
        )

        Spacer(Modifier.height(20.dp))

        // ── Emoji ──
        Text("EMOJI", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            emojiOptions.take(8).forEach { emoji ->
                val isSelected = form.emoji == emoji
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (isSelected) TogezerViolet.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.04f))
                        .then(if (isSelected) Modifier.border(2.dp, TogezerViolet, CircleShape) else Modifier)
                        .clickable { form = form.copy(emoji = emoji) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(emoji, fontSize = 18.sp)
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── Couleur ──
        Text("COULEUR", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Selection compares exact strings, so an initial colorHex such as "#6c5ce7" (lower
            // case) or one outside this list shows no swatch as selected.
            colorOptions.forEach { hex ->
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color(android.graphics.Color.parseColor(hex)))
                        .then(if (form.colorHex == hex) Modifier.border(2.dp, Color.White, CircleShape) else Modifier)
                        .clickable { form = form.copy(colorHex = hex) }
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── Description ──
        Text("DESCRIPTION", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        Spacer(Modifier.height(8.dp))
        // heightIn is applied after the 14 dp padding, so the 60 dp minimum is for the text area
        // inside it and the box is at least 88 dp tall.
        BasicTextField(
            value = form.description,
            onValueChange = { form = form.copy(description = it) },
            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(12.dp))
                .padding(14.dp)
                .heightIn(min = 60.dp),
            decorationBox = { inner ->
                if (form.description.isEmpty()) Text("Le trio de choc", color = Color.White.copy(alpha = 0.25f), fontSize = 14.sp)
                inner()
            }
        )

        Spacer(Modifier.height(28.dp))

        // ── CTA ──
        Button(
            onClick = {
                if (form.name.isBlank()) return@Button
                isSaving = true
                scope.launch {
                    // If saveBand throws, isSaving is reset and onSaved and onDismiss are not
                    // called.
                    try {
                        // A failure here leaves the sheet open with the form intact so the user
                        // can retry.
                        saveBand(form, isEditing)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("BandsCRUD", "saveBand: ${e.message}")
                        isSaving = false
                        return@launch
                    }
                    // The first-band milestone fires only on creation and only after the write
                    // succeeded.
                    if (!isEditing) ctx.jalon { triggerFirstBand() }
                    isSaving = false
                    // onSaved runs before onDismiss so the caller can refresh before the sheet
                    // goes away.
                    onSaved()
                    onDismiss()
                }
            },
            enabled = form.name.isNotBlank() && !isSaving,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)
        ) {
            // The spinner replaces the label for as long as either save coroutine is running.
            if (isSaving) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(if (isEditing) "Enregistrer" else "Créer la bande", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The whole invite section is shown only when the caller supplies onInviter.
        if (onInviter != null) {
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = {
                    if (form.name.isBlank()) return@OutlinedButton
                    if (isEditing) {
                        // Invitation immédiate sur la bande existante, sans enregistrer.
                        onInviter(form.id, form.name)
                    } else {
                        // Crée d'abord la bande, puis enchaîne sur l'invitation.
                        isSaving = true
                        scope.launch {
                            try {
                                // isEditing is always false in this branch, so this call always
                                // goes through creerBande.
                                saveBand(form, isEditing)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e("BandsCRUD", "saveBand: ${e.message}")
                                isSaving = false
                                return@launch
                            }
                            // No isEditing check is needed here because this branch only handles
                            // creation.
                            ctx.jalon { triggerFirstBand() }
                            isSaving = false
                            onSaved()
                            // form.id is the id just written as the document key, so the
                            // invitation targets the saved band; unlike the save button, onDismiss
                            // is not called, so what happens to the sheet is up to onInviter.
                            onInviter(form.id, form.name)
                        }
                    }
                },
                enabled = form.name.isNotBlank() && !isSaving,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(50)
            ) {
                Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp), tint = TogezerMint)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(if (isEditing) R.string.selecteur_bande_inviter_membres else R.string.selecteur_bande_creer_et_inviter),
                    color = TogezerMint, fontWeight = FontWeight.Bold
                )
            }
        }

        // Deactivation is offered only for an existing band, since form.id must already name a
        // stored document.
        if (isEditing) {
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = { showDeleteConfirm = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Désactiver la bande", color = Color.Red.copy(alpha = 0.8f))
            }
        }
    }

    // ── Dialog confirmation désactivation ─
    if (showDeleteConfirm) {
        // Resolved during composition because stringResource is composable and cannot be called
        // from the onClick lambda or the coroutine.
        val ioErrorMessage = stringResource(R.string.bande_activite_echec)
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        scope.launch {
                            // The dialog closes before the call completes and isSaving is not set,
                            // so the form stays usable while deactivation is in flight.
                            if (desactiverBande(form.id)) {
                                onSaved()
                                onDismiss()
                            } else {
                                // On failure only a toast is shown and the sheet stays open.
                                Toast.makeText(context, ioErrorMessage, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) {
                    Text("Désactiver", color = Color.Red.copy(alpha = 0.8f))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("Annuler", color = Color.White)
                }
            },
            title = { Text(stringResource(R.string.bande_desactiver_titre, form.name), color = Color.White) },
            text = { Text("La bande ne sera plus active.", color = Color.White.copy(alpha = 0.7f)) },
            containerColor = TogezerDark2
        )
    }
}
