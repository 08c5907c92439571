/*
 * Shows the Ambassador badge screen for one user, choosing between a spinner, the earned-badge
 * view and an unlock hint. A coroutine keyed on uid loads the user's badges, keeps the one whose
 * id is "ambassador", and then clears the loading flag. The body reads the two state holders to
 * pick a branch. When the badge is found, jalon is called on the context with triggerAmbassador
 * before loading ends. The earned view gets a share callback that sends a plain-text message
 * through a chooser.
 */
package fr.fendaro.togezer.features.profile

import android.content.Intent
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.features.extra.jalon
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.theme.TogezerYellow

/**
 * Écran du badge Ambassadeur.
 *
 * Affiche le badge si l'utilisateur l'a obtenu, sinon
 * indique comment le débloquer.
 */
@Composable
fun AmbassadorBadgeScreen(uid: String, onDismiss: () -> Unit = {}) {
    val scope   = rememberCoroutineScope()
    val context = LocalContext.current

    // A null badge means either "not loaded yet" or "no ambassador badge". loadingState starts
    // true so the first frames show the spinner instead of briefly showing the unlock hint.
    val badgeState   = remember { mutableStateOf<UserBadge?>(null) }
    val loadingState = remember { mutableStateOf(true) }

    // Keyed on uid, so a new uid cancels the running load and starts another, while recompositions
    // with the same uid do not reload.
    LaunchedEffect(uid) {
        val badges = BadgeService.loadBadges(uid)
        // An empty list or a list with no matching id gives null, which leads to the progress
        // branch. If several badges share the id, the first one wins.
        badgeState.value   = badges.firstOrNull { it.id == "ambassador" }
        // This runs only when the badge was found, and it finishes before loadingState is cleared,
        // so the earned view appears after this call returns.
        if (badgeState.value != null) context.jalon { triggerAmbassador() }
        loadingState.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Loading is tested first, so neither content branch is shown until the coroutine has set
        // both states.
        when {
            loadingState.value -> {
                Spacer(Modifier.height(32.dp))
                CircularProgressIndicator(color = TogezerViolet)
                Spacer(Modifier.height(32.dp))
            }
            badgeState.value != null -> {
                // The !! relies on the branch condition just above, which checked the same state
                // value for non-null.
                val badge = badgeState.value!!
                BadgeObtainedContent(
                    badge = badge,
                    onShare = {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            // A plain-text type makes the chooser list apps that accept text.
                            // Wrapping the intent in createChooser shows the picker every time
                            // instead of a remembered default app.
                            type = "text/plain"
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "🏅 Je viens d'obtenir le badge Ambassadeur sur Togezer ! " +
                                "Rejoins-moi sur l'app pour organiser et partager des moments entre amis 🎉 app.example"
                            )
                        }
                        context.startActivity(Intent.createChooser(intent, "Partager mon badge"))
                    }
                )
            }
            else -> {
                // Reached once loading is over and no badge with the "ambassador" id came back.
                BadgeProgressContent()
            }
        }
    }
}

// ── Contenu : badge déjà obtenu ────────────────────────────────────────────

@Composable
private fun BadgeObtainedContent(badge: UserBadge, onShare: () -> Unit) {
    // Emits directly into the caller's Column, so these elements stack vertically and are centred
    // horizontally.
    Spacer(Modifier.height(32.dp))
    // Halo + emoji
    Box(
        modifier = Modifier
            .size(140.dp)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(TogezerYellow.copy(alpha = 0.30f), TogezerYellow.copy(alpha = 0.05f))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(text = badge.emoji, fontSize = 72.sp)
    }
    Spacer(Modifier.height(24.dp))
    Text(
        text       = "Badge Ambassadeur",
        color      = Color.White,
        fontSize   = 24.sp,
        fontWeight = FontWeight.Black,
        textAlign  = TextAlign.Center
    )
    Spacer(Modifier.height(8.dp))
    // The count comes from the loaded badge as is, with no plural handling, so 1 would still read
    // "amis".
    Text(
        text      = "Tu as convaincu ${badge.inviteCount} amis de rejoindre Togezer !",
        color     = OnSurfaceMuted,
        fontSize  = 14.sp,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(8.dp))
    // Points bonus
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(TogezerYellow.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Text(text = "⭐", fontSize = 14.sp)
        Spacer(Modifier.width(4.dp))
        // The bonus amount is fixed text here and is not read from the badge.
        Text(
            text       = "+1 000 pts bonus",
            color      = TogezerYellow,
            fontSize   = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // On the share button below, clip comes before clickable, so the touch ripple follows the
    // rounded corners. Padding comes after clickable, so the whole padded area responds to taps.
    Spacer(Modifier.height(32.dp))
    // Bouton partager
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(TogezerYellow, TogezerGold)))
            .clickable { onShare() }
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text       = "📤 Partager mon badge",
            color      = Color.Black,
            fontSize   = 15.sp,
            fontWeight = FontWeight.Black
        )
    }
    Spacer(Modifier.height(16.dp))
}

// ── Contenu : progression (badge pas encore obtenu) ────────────────────────

@Composable
private fun BadgeProgressContent() {
    // All text here is static. The five-invite threshold appears only in this message, and the
    // screen decides unlock solely by whether loadBadges returned the badge.
    Spacer(Modifier.height(48.dp))
    Text(text = "🎯", fontSize = 64.sp)
    Spacer(Modifier.height(20.dp))
    Text(
        text       = "Badge Ambassadeur",
        color      = Color.White,
        fontSize   = 20.sp,
        fontWeight = FontWeight.Black,
        textAlign  = TextAlign.Center
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text      = "Invite 5 amis à rejoindre Togezer\npour débloquer ce badge et +1 000 pts !",
        color     = OnSurfaceMuted,
        fontSize  = 14.sp,
        textAlign = TextAlign.Center
    )
}
