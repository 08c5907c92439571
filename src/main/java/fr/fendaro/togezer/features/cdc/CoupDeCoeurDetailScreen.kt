/*
 * Shows one coup de cœur in full and lets the signed-in user rate it, comment on it, share it and,
 * as its author, delete it. The comments, the star selection and the rating list are local state
 * seeded from the cdc and keyed by its id, so opening another entry resets them. Writes go through
 * submitCdcRating, sendCdcComment and deleteCdcAndDismiss in the composition scope, and each is
 * handed the state it acts on.
 */
package fr.fendaro.togezer.features.cdc

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch

/** Détail d'un coup de cœur : tags, note, commentaires ; l'auteur peut le supprimer, chacun le partager. */
@Composable
fun CoupDeCoeurDetailScreen(cdc: CoupDeCoeur, onDismiss: () -> Unit) {
    val db = remember { FirebaseFirestore.getInstance() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // When no user is signed in this is an empty string, which disables the stars and hides the
    // delete button.
    val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val comments = remember(cdc.id) { mutableStateOf(cdc.comments) }
    val sending = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Starts at my existing rating for this entry, or at 0 so that no star is filled.
    val selected = remember(cdc.id) { mutableStateOf(cdc.ratings.firstOrNull { it.authorID == myUid }?.value ?: 0) }
    var ratings by remember(cdc.id) { mutableStateOf(cdc.ratings) }
    var text by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss, content = CoupDeCoeurDetailScreenSingletons.closeIcon)
            Spacer(Modifier.weight(1f))
            // The shared text is the title and the address joined by a dash. The chooser is
            // started with FLAG_ACTIVITY_NEW_TASK so that it can start whatever kind of context
            // LocalContext provides.
            IconButton(onClick = {
                val envoi = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${cdc.title} — ${cdc.address}")
                context.startActivity(Intent.createChooser(envoi, cdc.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, content = CoupDeCoeurDetailScreenSingletons.shareIcon)
            // The delete button shows only for the author, and never when no user is signed in.
            if (cdc.authorUID == myUid && myUid.isNotEmpty()) {
                IconButton(onClick = { scope.launch { deleteCdcAndDismiss(onDismiss, db, cdc) } }, content = CoupDeCoeurDetailScreenSingletons.deleteIcon)
            }
        }
        Text(cdc.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (cdc.authorName.isNotBlank()) Text("${cdc.authorName} · ${CDCService.formatDate(cdc.createdAt)}", color = OnSurfaceMuted, fontSize = 12.sp)
        if (cdc.description.isNotBlank()) Text(cdc.description, color = Color.White.copy(alpha = 0.85f))
        if (cdc.address.isNotBlank()) Text("📍 ${cdc.address}", color = OnSurfaceMuted)
        if (cdc.tags.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(cdc.tags.size, contentType = CoupDeCoeurDetailItemsContentType(CoupDeCoeurDetailItemsKeyDefault, cdc.tags)) { i ->
                    CoupDeCoeurDetailItemsContent(cdc.tags)(this, i)
                }
            }
        }
        // The average and the count come from the local ratings list, so they change as soon as
        // that list is updated after a tap. Example: values [4, 5] show "★ 4.5 (2)".
        if (ratings.isNotEmpty()) Text("★ %.1f (%d)".format(ratings.map { it.value }.average(), ratings.size), color = TogezerGold)
        CoupDeCoeurDetailScreenSingletons.yourRatingLabel()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (i in 1..5) {
                // The content description is made plural past one star, e.g. "3 étoiles".
                Icon(if (i <= selected.value) Icons.Filled.Star else Icons.Filled.StarBorder, "$i étoile${if (i > 1) "s" else ""}", tint = TogezerGold,
                    modifier = Modifier.size(36.dp).clickable(enabled = !saving.value && myUid.isNotEmpty()) {
                        // The tap fills the stars up to i at once and sets saving. While saving is
                        // true, all five stars are disabled. submitCdcRating receives both
                        // selected and saving.
                        selected.value = i; saving.value = true
                        scope.launch {
                            submitCdcRating(myUid, { v -> ratings = ratings.filter { it.authorID != myUid } + CDCRating(myUid, v) }, selected, db, cdc.id, saving)
                        }
                    })
            }
        }
        // Comments are drawn from local state, the same state sendCdcComment is given. A blank
        // author name shows as "Anonyme".
        comments.value.forEach { c ->
            Column(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.04f)).padding(10.dp)) {
                Text(c.authorName.ifBlank { "Anonyme" }, color = TogezerPink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(c.text, color = Color.White, fontSize = 13.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, placeholder = CoupDeCoeurDetailScreenSingletons.commentPlaceholder, modifier = Modifier.weight(1f))
            // Sending needs non-blank text and no send already running. The text is trimmed and
            // the field cleared before the coroutine is launched. sendCdcComment gets the comments
            // and sending states.
            TextButton(enabled = text.isNotBlank() && !sending.value, onClick = {
                val t = text.trim(); text = ""; sending.value = true
                scope.launch { sendCdcComment(t, db, cdc, comments, sending) }
            }) { Text("Envoyer", color = TogezerPink) }
        }
    }
}
