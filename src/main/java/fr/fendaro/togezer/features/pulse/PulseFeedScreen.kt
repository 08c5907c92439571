/*
 * Shows the pulse feed as a lazy list with a header that closes it and a floating button that
 * starts a new pulse. The pulses come from PulseService.feedFlow, collected into state. Each row
 * is drawn through PulseFeedItemsContent, which also receives the guest gate and a scope. The
 * capture flow opens through FluxPulse once the button passes the guest gate. PulseCard draws one
 * pulse with its likes and latest comments, and it sends new comments through PulseService.
 */
package fr.fendaro.togezer.features.pulse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.components.GuestGateController
import fr.fendaro.togezer.ui.components.GuestGateReason
import fr.fendaro.togezer.ui.components.LocalGuestGate
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch

/** Le fil des pulses (les miens et ceux qu'on m'a adressés, plus les publics) ; l'appareil photo lance un pulse. */
@Composable
fun PulseFeedScreen(onDismiss: () -> Unit, guestGate: GuestGateController = LocalGuestGate.current) {
    // remember keeps a single flow across recompositions; the list is empty until its first
    // emission.
    val pulses by remember { PulseService.feedFlow() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    var capture by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(BackgroundDark)) {
        // The bottom padding keeps the last card clear of the floating button.
        LazyColumn(contentPadding = PaddingValues(bottom = 88.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.glossaire_pulse_nom), color = TogezerMint, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = Color.White) }
                }
            }
            // Built during the list's content pass and reused for every row. Rows are keyed by
            // pulse id, so each card keeps its typed comment when the list reorders.
            val content = PulseFeedItemsContent(pulses, guestGate, scope)
            items(pulses.size, key = { pulses[it].id }) { i -> content(this, i) }
        }
        // The camera opens only through guestGate.require with the LaunchPulse reason.
        ExtendedFloatingActionButton(
            onClick = { guestGate.require(GuestGateReason.LaunchPulse) { capture = true } },
            icon = { Icon(Icons.Default.CameraAlt, null) },
            text = { Text(stringResource(R.string.pulse_nouveau_pulse)) },
            containerColor = TogezerMint,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
    // Always composed: ouvert decides whether the capture flow shows, and onFerme resets the flag.
    FluxPulse(ouvert = capture, onFerme = { capture = false })
}

/** Une carte du fil : auteur et date, photo, texte, mots-clés, j'aime, commentaires (et en écrire un). */
@Composable
fun PulseCard(item: PulseItem, onLike: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null when no user is signed in; the like icon then calls isLiked with null, and the comment
    // field is hidden.
    val moi = FirebaseAuth.getInstance().currentUser?.uid
    var commentaire by remember { mutableStateOf("") }
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth().background(SurfaceDark, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Blank parts are dropped, so a pulse with no author name shows only the formatted date.
        Text(listOf(item.authorName, PulseService.formatDate(item.createdAt)).filter { it.isNotBlank() }.joinToString(" · "), color = OnSurfaceMuted, fontSize = 12.sp)
        item.photoURL?.let { AsyncImage(it, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp))) }
        if (item.text.isNotBlank()) Text(item.text, color = Color.White)
        if (item.address.isNotBlank()) Text("📍 ${item.address}", color = OnSurfaceMuted, fontSize = 12.sp)
        if (item.hashtags.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(item.hashtags.size) { i -> PulseCardItemsContent(item.hashtags)(this, i) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onLike) {
                Icon(if (item.isLiked(moi)) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "J'aime", tint = TogezerPink)
            }
            // Both counts come from the item rather than from the comment list, so the comment
            // count can exceed the three comments shown.
            Text("${item.likeCount}", color = OnSurfaceMuted, fontSize = 12.sp)
            Text("  💬 ${item.commentCount}", color = OnSurfaceMuted, fontSize = 12.sp)
        }
        // Only the last three entries of comments are shown.
        item.comments.takeLast(3).forEach { c -> Text("${c.authorName} : ${c.text}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp) }
        if (moi != null) Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(commentaire, { commentaire = it }, Modifier.weight(1f), singleLine = true, textStyle = LocalTextStyle.current.copy(fontSize = 13.sp))
            // The field is cleared before the send, and runCatching keeps a failed addComment
            // inside the coroutine, so nothing is shown for it.
            IconButton(enabled = commentaire.isNotBlank(), onClick = {
                val t = commentaire.trim(); commentaire = ""
                scope.launch { runCatching { PulseService.addComment(item.id, t) } }
            }) { Icon(Icons.AutoMirrored.Filled.Send, null, tint = TogezerMint) }
        }
    }
}
