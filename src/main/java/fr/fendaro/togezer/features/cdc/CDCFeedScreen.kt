/*
 * Shows the feed of coups de cœur and drives the dialogs that hang off it. Two flows are
 * collected: the general feed and, when a user is signed in, the feed keyed by their uid. They are
 * merged into one list ordered newest first. Three pieces of state chain the dialogs: choix opens
 * the simple/advanced choice, picking one stores a CDCSource in showComposition which opens the
 * composer, and tapping a card stores it in showDetail which opens the detail screen. CDCCard
 * draws one entry and reports likes and taps through callbacks.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.ui.components.GuestGateController
import fr.fendaro.togezer.ui.components.GuestGateReason
import fr.fendaro.togezer.ui.components.LocalGuestGate
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Le fil des coups de cœur publics : like (derrière le GuestGate de l'onglet), détail, création
 * par le composeur simple ou avancé.
 */
@Composable
fun CDCFeedScreen(guestGate: GuestGateController = LocalGuestGate.current) {
    // Held in remember so recomposition reuses the same flow instead of subscribing again; the
    // list is empty until the flow first emits.
    val cdcs by remember { CDCService.feedFlow() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val showDetail = remember { mutableStateOf<CoupDeCoeur?>(null) }
    val showComposition = remember { mutableStateOf<CDCSource?>(null) }
    var choix by remember { mutableStateOf(false) }
    // Read from FirebaseAuth on each recomposition rather than observed, so a sign-in or sign-out
    // is only seen the next time this screen recomposes.
    val myUid = FirebaseAuth.getInstance().currentUser?.uid
    // Band and private coups de cœur reach only their audience: mine are read from audienceUIDs.
    val pourMoi by remember(myUid) { myUid?.let { CDCService.feedFlow(it) } ?: flowOf(emptyList()) }.collectAsState(initial = emptyList())
    // Every entry from cdcs is kept, while pourMoi adds only entries that are not "everyone".
    // distinctBy keeps the first copy of an id, so the version from cdcs wins, and it also keeps
    // the LazyColumn keys unique, which Compose requires. Example: cdcs [A everyone t=5] and
    // pourMoi [A everyone, B private t=9] give [A, B] after the filter, then [B, A] once sorted by
    // createdAt.
    val fil = (cdcs + pourMoi.filter { it.visibility != "everyone" }).distinctBy { it.id }.sortedByDescending { it.createdAt }

    Box(Modifier.fillMaxSize().background(BackgroundDark)) {
        // The 88.dp bottom padding leaves room under the last card so the floating button drawn at
        // the bottom does not cover it.
        LazyColumn(contentPadding = PaddingValues(bottom = 88.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { CoupDeCoeurSingletons.cdcHeader() }
            // Cards are keyed by id so each keeps its identity when the list reorders. Each card
            // gets its like handler from CDCFeedLikeAction, built from the gate, the scope and the
            // entry. Its click handler stores the entry in showDetail.
            items(fil, key = { it.id }) { cdc ->
                CDCCard(cdc, liked = cdc.isLiked(myUid), onLike = CDCFeedLikeAction(guestGate, scope, cdc), onClick = CDCFeedShowDetail(cdc, showDetail))
            }
            item(content = CoupDeCoeurSingletons.spacerItem)
        }
        // The choice dialog is opened only inside the block given to guestGate.require with the
        // CreateCdC reason.
        ExtendedFloatingActionButton(
            onClick = { guestGate.require(GuestGateReason.CreateCdC) { choix = true } },
            icon = CoupDeCoeurSingletons.creerCdcIcon,
            text = CoupDeCoeurSingletons.nouveauCoupDeCoeurText,
            containerColor = TogezerPink,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }

    // Both choices close this dialog before setting showComposition, so the choice and the
    // composer are never shown together.
    if (choix) {
        AlertDialog(
            onDismissRequest = { choix = false },
            containerColor = SurfaceDark,
            title = CreateCoupDeCoeurRichSingletons.commentTitleText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { choix = false; showComposition.value = CDCSource.Simple }) { CreateCoupDeCoeurRichSingletons.nouveauTitleText() }
                    TextButton(onClick = { choix = false; showComposition.value = CDCSource.Avance }) {
                        CoupDeCoeurSingletons.composerAvanceIcon()
                        Spacer(Modifier.width(6.dp))
                        Text(androidx.compose.ui.res.stringResource(fr.fendaro.togezer.R.string.coupdecoeur_composer_avance), color = TogezerPink, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = { IconButton(onClick = { choix = false }, content = CreateCoupDeCoeurRichSingletons.closeIcon) },
        )
    }
    // usePlatformDefaultWidth = false lets the composer use the full screen width instead of the
    // platform dialog width. Publishing launches createCdcFromDraft on the main dispatcher with
    // the draft, the context, the showComposition state and the composer's reactiver callback.
    showComposition.value?.let { source ->
        Dialog(onDismissRequest = { showComposition.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            CreateCoupDeCoeurRich(
                source = source,
                onDismiss = { showComposition.value = null },
                onPublish = { draft, reactiver -> scope.launch(Dispatchers.Main) { createCdcFromDraft(draft, context, showComposition, reactiver) } },
            )
        }
    }
    // Shows the detail of the tapped card; clearing showDetail, on dismiss or from the detail's
    // close button, removes the dialog.
    showDetail.value?.let { cdc ->
        Dialog(onDismissRequest = { showDetail.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            CoupDeCoeurDetailScreen(cdc = cdc, onDismiss = { showDetail.value = null })
        }
    }
}

/** Une carte du fil : titre, auteur, adresse, tags, note moyenne et like. */
@Composable
fun CDCCard(cdc: CoupDeCoeur, liked: Boolean, onLike: () -> Unit, onClick: () -> Unit) {
    // Padding is applied on both sides of background and clickable: the outer 16.dp keeps the card
    // off the screen edges, and the inner 14.dp spaces the content inside the tappable rounded
    // surface.
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(SurfaceDark, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(cdc.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The photo appears only when photoURL is non-null, cropped to a fixed 160.dp height.
        cdc.photoURL?.let { AsyncImage(it, cdc.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp))) }
        if (cdc.authorName.isNotBlank()) Text(cdc.authorName, color = OnSurfaceMuted, fontSize = 12.sp)
        // A badge shows for any visibility other than "everyone": "private" gets the lock and the
        // Private label, and every other value gets the group icon and the Bandes label.
        if (cdc.visibility != "everyone") Text(if (cdc.visibility == "private") "🔒 ${CDCVisibility.Private.label}" else "👥 ${CDCVisibility.Bandes.label}", color = TogezerPink, fontSize = 11.sp)
        if (cdc.description.isNotBlank()) Text(cdc.description, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, maxLines = 3)
        if (cdc.address.isNotBlank()) Text("📍 ${cdc.address}", color = OnSurfaceMuted, fontSize = 12.sp)
        if (cdc.tags.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tags are laid out by position, and both the item content and the content type
                // come from helpers given the tag list.
                items(cdc.tags.size, contentType = CDCCardItemContentType(CDCCardItemNoKey, cdc.tags)) { i ->
                    CDCCardItemContent(cdc.tags)(this, i)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heart is filled when liked is true. The count beside it is cdc.likeCount as
            // received; this card does not change it when onLike is called.
            IconButton(onClick = onLike) {
                Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "J'aime", tint = TogezerPink)
            }
            Text("${cdc.likeCount}", color = Color.White, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The average appears only when there is at least one rating. format uses the default
            // locale, so an average of 4.25 shows as "★ 4.3", with a comma as separator under a
            // French locale.
            if (cdc.ratings.isNotEmpty()) Text("★ %.1f".format(cdc.averageRating), color = TogezerGold, fontSize = 13.sp)
            Text("  💬 ${cdc.commentCount}", color = OnSurfaceMuted, fontSize = 13.sp)
        }
    }
}
