/*
 * Builds an ordered list of assistant suggestions from the user's counts and the device clock, and
 * shows them as tappable cards in an animated bottom sheet. generateSuggestions turns the counts
 * of events, bands, places, unread messages, invitations, band proposals and status into
 * TGZSuggestion entries, and the list order is the card order. TGZAssistantOverlay renders that
 * list under a greeting from getGreeting. It sends each tap either to onAction or to onDismiss,
 * and it calls onDismiss by itself after eight seconds unless a card was tapped. The top-level
 * accent colour tints the sheet border, the avatar circle and the card borders.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerDark3
import fr.fendaro.togezer.ui.theme.TogezerMint

// ===== TGZAssistantOverlay =====
// Mode contextuel (pas de chat IA). Bottom sheet avec suggestions selon le contexte utilisateur.

val accent = TogezerMint

// === Génère les suggestions selon le contexte ===
fun generateSuggestions(
    eventsCount: Int,
    bandsCount: Int,
    placesCount: Int,
    unreadMessages: Int,
    pendingInvites: Int = 0,
    // Nombre de bandes proposées à créer
    propositionsBandes: Int = 0,
    // Auto-statut : si l'utilisateur n'a pas défini son statut, on lui propose.
    statutEnCours: Boolean = true,
    libelleStatut: String = "",
    sousTitreStatut: String = "",
): List<TGZSuggestion> {
    // Reads the hour as 0–23 from a Calendar in the default time zone; every time-based branch
    // below compares against this value.
    val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    val dayOfWeek = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK)
    // Only Saturday and Sunday count as weekend, so Friday evening takes the evening or standard
    // branch.
    val isWeekend = dayOfWeek == java.util.Calendar.SATURDAY || dayOfWeek == java.util.Calendar.SUNDAY

    // Each entry is appended in the order the checks run, and the overlay's LazyColumn shows them
    // in that same order, so the order of these blocks is the display order.
    val list = mutableListOf<TGZSuggestion>()

    // Bandes & propositions : créer les bandes proposées après les événements
    if (propositionsBandes > 0) {
        // The plural suffix is added only above 1: a count of 1 gives "1 bande à créer" and 3
        // gives "3 bandes à créer". Zero and negative counts never get here because of the guard.
        val s = if (propositionsBandes > 1) "s" else ""
        // Because this block runs first, the proposals card is the top card whenever
        // propositionsBandes is positive, above unread messages.
        list += TGZSuggestion(
            emoji = "👥",
            titleFR = "$propositionsBandes bande$s à créer",
            titleEN = "$propositionsBandes band$s to create",
            subtitleFR = "Vues après tes derniers événements",
            subtitleEN = "Spotted after your last events",
            action = "open-propositions-bandes",
        )
    }

    // Priorité 1 : messages non lus
    if (unreadMessages > 0) {
        // The same plural rule applies here, so unreadMessages = 2 gives "2 messages en attente" /
        // "2 unread messages".
        val s = if (unreadMessages > 1) "s" else ""
        list += TGZSuggestion(
            emoji = "💌",
            titleFR = "$unreadMessages message$s en attente",
            titleEN = "$unreadMessages unread message$s",
            subtitleFR = "Voir la messagerie",
            subtitleEN = "Open inbox",
            action = "read-messages",
        )
    }

    // Priorité 2 : invitations en attente
    if (pendingInvites > 0) {
        // The plural rule again: pendingInvites = 1 gives "1 invitation en attente".
        val s = if (pendingInvites > 1) "s" else ""
        list += TGZSuggestion(
            emoji = "📩",
            titleFR = "$pendingInvites invitation$s en attente",
            titleEN = "$pendingInvites pending invitation$s",
            subtitleFR = "Répondre maintenant",
            subtitleEN = "Respond now",
            action = "open-invitations",
        )
    }

    // Auto-statut : statut non défini explicitement par l'utilisateur
    if (!statutEnCours && libelleStatut.isNotEmpty()) {
        // Added only when statutEnCours is false and the label is non-empty, so the default
        // arguments (true, "") never produce this card. The same caller-supplied text fills both
        // the FR and EN fields.
        list += TGZSuggestion(
            emoji = "💭",
            titleFR = libelleStatut,
            titleEN = libelleStatut,
            subtitleFR = sousTitreStatut,
            subtitleEN = sousTitreStatut,
            action = "set-status",
        )
    }

    // Priorité 3 : nouvel utilisateur (0 events)
    if (eventsCount == 0) {
        // This is the new-user path, chosen only when eventsCount is exactly 0. It always adds the
        // tour, first-event and explore-alone cards, plus the band and places cards when those
        // counts are 0.
        list += TGZSuggestion(
            emoji = "🎯",
            titleFR = "Visiter l'application",
            titleEN = "Tour the app",
            subtitleFR = "Découvre toutes les fonctionnalités en 2 min",
            subtitleEN = "Discover all features in 2 minutes",
            action = "guided-tour",
        )
        // The band card appears only when bandsCount is also 0; a user with bands but no events
        // skips it.
        if (bandsCount == 0) {
            list += TGZSuggestion(
                emoji = "👥",
                titleFR = "Créer ta première bande",
                titleEN = "Create your first band",
                subtitleFR = "Regroupe tes amis par affinité",
                subtitleEN = "Group friends by affinity",
                action = "create-band",
            )
        }
        // The places card follows the same rule and appears only when placesCount is 0.
        if (placesCount == 0) {
            list += TGZSuggestion(
                emoji = "📍",
                titleFR = "Enregistrer tes lieux du quotidien",
                titleEN = "Save your daily places",
                subtitleFR = "Domicile, travail, salle de sport...",
                subtitleEN = "Home, work, gym...",
                action = "save-places",
            )
        }
        list += TGZSuggestion(
            emoji = "🎉",
            titleFR = "Créer un premier événement",
            titleEN = "Create your first event",
            subtitleFR = "Une soirée, un brunch, une sortie...",
            subtitleEN = "A party, brunch, outing...",
            action = "create-event",
        )
        // This last card uses the "dismiss" action, which the overlay handles by closing the sheet
        // rather than calling onAction.
        list += TGZSuggestion(
            emoji = "🚀",
            titleFR = "Te laisser découvrir tout seul",
            titleEN = "Let me explore on my own",
            subtitleFR = "N'hésite pas à faire appel à TGZ",
            subtitleEN = "Ask TGZ anytime",
            action = "dismiss",
        )
        // The early return skips the time-based, happenings and thanks cards. Example:
        // eventsCount=0, bandsCount=2, placesCount=0, unreadMessages=1 gives messages, tour,
        // places, first event and explore-alone, five cards in all.
        return list
    }

    // Priorité 4 : week-end matin → proposer de réunir
    if (isWeekend && hour < 14) {
        // Weekend mornings are checked first, so Saturday at 10 gives this card. Saturday at 18
        // fails hour < 14 and falls into the 17..19 evening branch. A weekday at 10 reaches the
        // standard else branch.
        list += TGZSuggestion(
            emoji = "☀️",
            titleFR = "Organiser quelque chose aujourd'hui",
            titleEN = "Plan something today",
            subtitleFR = "Profite du week-end !",
            subtitleEN = "It's the weekend!",
            action = "create-event",
        )
    } else if (hour in 17..19) {
        // Soirée
        list += TGZSuggestion(
            emoji = "🌙",
            titleFR = "Un plan pour ce soir ?",
            titleEN = "Plans for tonight?",
            subtitleFR = "Lance un Dispo Now",
            subtitleEN = "Launch a Dispo Now",
            action = "create-pulse",
        )
    } else {
        // Exploratoire standard
        list += TGZSuggestion(
            emoji = "💬",
            titleFR = "Donner des nouvelles à tes potes",
            titleEN = "Catch up with friends",
            subtitleFR = "Envoie un pulse ou un message",
            subtitleEN = "Send a pulse or message",
            action = "create-pulse",
        )
    }

    // Toujours proposer de découvrir les événements
    list += TGZSuggestion(
        emoji = "🎭",
        titleFR = "Découvrir les happenings",
        titleEN = "Discover happenings",
        action = "happenings",
    )

    // Dismiss
    list += TGZSuggestion(
        emoji = "👋",
        titleFR = "C'est bon, merci TGZ",
        titleEN = "I'm good, thanks TGZ",
        action = "dismiss",
    )

    // A user with at least one event always ends with exactly one time-based card, then
    // happenings, then the thanks card, so the list has at least three entries.
    return list
}

/**
 * Reads the clock on every call, so the text can change between recompositions. The hour ranges
 * are 0–11 Bonjour, 12–13 Bon appétit, 14–17 Bon après-midi, 18–21 Bonsoir, and 22–23 Bonne nuit.
 */
fun getGreeting(): String {
    val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    return when {
        hour < 12 -> "Bonjour ! ☀️"
        hour < 14 -> "Bon appétit ! 🍽️"
        hour < 18 -> "Bon après-midi ! 🌤️"
        hour < 22 -> "Bonsoir ! 🌙"
        else -> "Bonne nuit ! 🌜"
    }
}

/**
 * visible is only ever set to true here, so closing the sheet depends on the caller reacting to
 * onDismiss. That callback can come from the backdrop, the X button, a dismiss or null-action
 * card, or the timer.
 */
@Composable
fun TGZAssistantOverlay(
    suggestions: List<TGZSuggestion>,
    onAction: (String?) -> Unit,
    onDismiss: () -> Unit,
    // true : affiche le message « aucune proposition »
    aucuneProposition: Boolean = false,
) {
    // Starts false so the first frame renders hidden, and the effect then flips it to true, which
    // makes AnimatedVisibility play the enter animation.
    var visible by remember { mutableStateOf(false) }
    // Annule l'auto-dismiss si l'utilisateur interagit.
    var userInteracted by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the overlay enters composition. It is cancelled if
    // the overlay leaves composition, which stops the delayed onDismiss from firing after removal.
    LaunchedEffect(Unit) {
        visible = true
        // The auto-close delay is 8000 ms, which is 8 seconds.
        kotlinx.coroutines.delay(8000)
        // Only card taps set userInteracted. The X button and the backdrop call onDismiss directly
        // and leave this flag false.
        if (!userInteracted) onDismiss()
    }

    // The slide lambdas return the full content height, so the sheet enters from below the screen
    // and exits the same way, while the fade runs at the same time.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut() + slideOutVertically { it },
    ) {
        // Backdrop
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.65f))
                .clickable { onDismiss() },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Sheet
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { /* empêcher dismiss au clic sur la sheet */ },
                shape = RoundedCornerShape(24.dp),
                color = TogezerDark2,
                tonalElevation = 0.dp,
                shadowElevation = 16.dp,
                border = androidx.compose.foundation.BorderStroke(1.dp, accent.copy(alpha = 0.15f)),
            ) {
                // Taps inside the sheet land on the Surface's empty clickable, which has no
                // ripple. It consumes them before the backdrop's clickable, so only taps outside
                // the sheet close it.
                Column(modifier = Modifier.padding(20.dp)) {
                    // Header : X close
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The close button calls onDismiss straight away without setting
                        // userInteracted.
                        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                            Text(
                                "×",
                                fontSize = 22.sp,
                                color = OnSurfaceMuted.copy(alpha = 0.6f),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    // Avatar TGZ + greeting + bio
                    Row(
                        modifier = Modifier.padding(bottom = 14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed 64 dp circle tinted with accent at 25% alpha sits behind the
                        // emoji avatar.
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(accent.copy(alpha = 0.25f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // clearAndSetSemantics with an empty block removes the decorative
                            // emoji from the accessibility tree, so screen readers skip it.
                            Text("🤖", fontSize = 36.sp, modifier = Modifier.clearAndSetSemantics { })
                        }
                        Spacer(modifier = Modifier.width(14.dp))
                        Column {
                            // The greeting is computed during composition through getGreeting, not
                            // stored in state.
                            Text(
                                getGreeting(),
                                color = OnSurfaceMuted.copy(alpha = 0.5f),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                "Je suis TGZ, ton majordome : je connais tes plans et tes potes.",
                                color = OnBackground,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "Je peux t'aider à quoi ?",
                                color = OnSurfaceMuted.copy(alpha = 0.4f),
                                fontSize = 12.sp,
                            )
                        }
                    }

                    // Message "aucune proposition"
                    if (aucuneProposition) {
                        // Shown only when the caller passes aucuneProposition = true, whether or
                        // not the suggestions list is empty. The testTag lets UI tests find this
                        // label.
                        Text(
                            text = stringResource(R.string.majordome_bandes_aucune),
                            color = OnSurfaceMuted.copy(alpha = 0.45f),
                            fontSize = 12.sp,
                            modifier = Modifier
                                .padding(bottom = 10.dp)
                                .testTag("TGZAssistant.label.aucuneProposition"),
                        )
                    }

                    // Liste des suggestions
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // No key is given, so items are tracked by their position in the list.
                        items(suggestions) { sug ->
                            OutlinedCard(
                                onClick = {
                                    userInteracted = true
                                    val ac = sug.action
                                    if (ac == "dismiss" || ac == null) {
                                        // The "dismiss" and null actions both close the sheet, so
                                        // onAction is never called with null or "dismiss" from
                                        // this code even though its type allows null.
                                        onDismiss()
                                    } else {
                                        // Every other action string, such as "create-pulse" or
                                        // "open-invitations", is passed through unchanged, and the
                                        // caller decides what it does.
                                        onAction(ac)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.outlinedCardColors(
                                    containerColor = TogezerDark3,
                                ),
                                border = androidx.compose.foundation.BorderStroke(1.dp, accent.copy(alpha = 0.1f)),
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The emoji is drawn at 18 sp, to the left of the text column.
                                    Text(sug.emoji, fontSize = 18.sp)
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Column {
                                        // Only titleFR and subtitleFR are rendered here; the EN
                                        // fields are not read by this composable.
                                        Text(
                                            sug.titleFR,
                                            color = OnSurfaceMuted,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        // The check is for null only. An empty string, such as an
                                        // empty sousTitreStatut passed into the status card, still
                                        // produces an empty second Text.
                                        if (sug.subtitleFR != null) {
                                            Text(
                                                sug.subtitleFR,
                                                color = OnSurfaceMuted.copy(alpha = 0.4f),
                                                fontSize = 11.sp,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Vrai quand aucune bande n'est proposée
fun aucuneProposition(propositionsBandes: Int): Boolean = propositionsBandes == 0
