/*
 * Draws one row of a lazy band list: a summary card for the band at the given index, then a stack
 * of access cards and a dropdown menu for that band. The row keeps no state of its own. Each tap
 * either calls a callback supplied by the caller or writes to one of the caller's MutableState
 * holders, through small action objects created under remember. One holder, bandMenuOpenFor, is
 * shared by every row and holds the id of the band whose menu is open, so at most one row's menu
 * is expanded. Which cards and menu entries appear depends on feature flags and on the band's
 * actif and dissolution fields.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.extra.BandMemoryCard
import fr.fendaro.togezer.features.social.BandAuraCard
import fr.fendaro.togezer.features.social.BandHeartbeatCard
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Contenu d'un item de la liste des bandes : carte ouvrant le panneau de la bande
 * (identité + membres / en attente), puis les cartes d'accès propres à la bande
 * (souvenirs, tchat Gz, pouls, mur vivant, aura, menu, humeur, organisme,
 * tempérament, traducteur, miroir de ton).
 */
internal class BandesItemContent(
    private val items: List<BandeUI>,
    private val onEvenementExpress: (BandeUI) -> Unit,
    private val onOuvrirPanneau: (BandeUI) -> Unit,
    private val invitationsDeBandeId: MutableState<String?>,
    private val bandChatId: MutableState<String?>,
    private val showBandChat: MutableState<Boolean>,
    private val livingWallBandId: MutableState<String?>,
    private val livingWallBandName: MutableState<String?>,
    private val showLivingWall: MutableState<Boolean>,
    private val bandMenuOpenFor: MutableState<String?>,
    private val menuBandName: MutableState<String?>,
    private val moodBandId: MutableState<String?>,
    private val onInviteToBand: (BandeUI) -> Unit,
    private val onGrapheSocial: (BandeUI) -> Unit,
    private val lienDeBandeId: MutableState<String?>,
    private val activiteBande: MutableState<String?>,
    private val showVoicemail: MutableState<Boolean>,
    private val showSalon: MutableState<Boolean>,
    private val showBrain: MutableState<Boolean>,
    private val showBalance: MutableState<Boolean>,
    private val availabilityBandId: MutableState<String?>,
    private val availabilityBandName: MutableState<String?>,
    private val showAvailability: MutableState<Boolean>,
    private val showLexique: MutableState<Boolean>,
    private val rotationMembers: MutableState<List<String>?>,
    private val showRotation: MutableState<Boolean>,
    private val showFunPoll: MutableState<Boolean>,
    private val perfectPlanMembers: MutableState<List<String>?>,
    private val showPerfectPlan: MutableState<Boolean>,
    private val showAffinity: MutableState<Boolean>,
    private val showPersonalityFull: MutableState<Boolean>,
    private val showPredictive: MutableState<Boolean>,
    private val showBandWeather: MutableState<Boolean>,
    private val showPay: MutableState<Boolean>,
    private val showBandMood: MutableState<Boolean>,
    private val organismBandId: MutableState<String?>,
    private val organismBandName: MutableState<String?>,
    private val showOrganism: MutableState<Boolean>,
    private val showPersonality: MutableState<Boolean>,
    private val showTranslator: MutableState<Boolean>,
    private val showVoice: MutableState<Boolean>,
    private val showNfcTag: MutableState<Boolean>,
    private val showDjMode: MutableState<Boolean>,
    private val showBandHub: MutableState<Boolean>,
    private val showSouvenirs: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    // Builds the row for items[index]; the index must lie within items or the list lookup throws
    // IndexOutOfBoundsException. The LazyItemScope argument is not used. The class holds only the
    // constructor values, so nothing carries over from one call to the next.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // This single band value feeds every remember key, test tag and action object below, so
        // the whole row refers to one band.
        val it = items[index]
                // Test tags embed the band id: a band with id "b7" gets the row tag
                // "Bandes.row.b7" and the panel tag "Bandes.btn.panneau.b7", so tests can pick one
                // band out of the list.
                Column(Modifier.testTag("Bandes.row.${it.id}")) {
                    // Carte ouvrant le panneau de la bande ; un appui long lance l'événement express.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(SurfaceDark)
                            .combinedClickable(
                                onLongClick = remember(it, onEvenementExpress) { EvenementExpressAction(it, onEvenementExpress) },
                                onClick = remember(onOuvrirPanneau, it) { OuvrirPanneauAction(onOuvrirPanneau, it) },
                            )
                            .padding(14.dp)
                            .testTag("Bandes.btn.panneau.${it.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 44 dp disc uses the band colour at 20 % alpha. A fully opaque band
                        // colour therefore shows as a pale tint of itself behind the emoji.
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(it.color.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // EmojiSemanticsAction is a single object, so remember returns the
                            // same instance on each recomposition. Passing it to
                            // clearAndSetSemantics gives the emoji no text for accessibility
                            // services.
                            Text(it.emoji, fontSize = 22.sp, modifier = Modifier.clearAndSetSemantics(remember {
                                EmojiSemanticsAction
                            }))
                        }
                        // The weighted column after this spacer takes all the width left between
                        // the disc and the chevron. With maxLines = 1, a long band name ends in an
                        // ellipsis instead of pushing the chevron off the card.
                        Spacer(Modifier.width(12.dp))
                        // Seul l'état « en attente » est cliquable ici : il désigne la bande
                        // dont on veut voir les invitations.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // nom de la bande (avec suffixe inactive / dissolution)
                            Text(
                                text = it.nomAffiche(
                                    stringResource(R.string.bande_inactive_suffixe),
                                    stringResource(R.string.bande_dissolution_suffixe),
                                ),
                                style = MaterialTheme.typography.titleSmall,
                                color = if (it.actif) OnBackground else OnSurfaceMuted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // ligne membres · invitations en attente
                            val isEnglish = stringResource(R.string.locale_code) == "en"
                            // isEnglish is true only when the locale_code string resource equals
                            // "en" exactly. Both membres and enAttente receive it to choose their
                            // wording, so any other locale code gets the non-English text.
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // The member summary is drawn in every case, whatever the pending
                                // state. Its wording comes from membres with the language flag.
                                Text(
                                    it.membres(isEnglish),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = OnSurfaceMuted,
                                )
                                // Le segment « en attente » n'apparaît que si enAttente renvoie un texte.
                                val enAttente = it.enAttente(isEnglish)
                                if (enAttente != null) {
                                    // The " · " separator sits inside the same null check as the
                                    // pending text, so it never shows on its own at the end of the
                                    // member line.
                                    Text(
                                        " · ",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = OnSurfaceMuted,
                                    )
                                    // The inner clickable handles taps on this text, so the card's
                                    // own click does not fire for them. The action only writes
                                    // this band's id to invitationsDeBandeId and is remembered per
                                    // band, so a different band in this slot gets a new action.
                                    Text(
                                        enAttente,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = TogezerGold,
                                        textDecoration = TextDecoration.Underline,
                                        modifier = Modifier
                                            .clickable(onClick = remember(it) { InvitationsAction(it, invitationsDeBandeId) })
                                            .testTag("BandesContent.btn.enAttente.${it.id}"),
                                    )
                                }
                            }
                        }
                        // The chevron has a null content description, so it adds nothing for
                        // accessibility and only marks the card as something that opens.
                        Icon(
                            imageVector = Icons.Default.ChevronRight,
                            contentDescription = null,
                            tint = OnSurfaceMuted.copy(alpha = 0.5f),
                            modifier = Modifier.size(16.dp),
                        )
                    }

                    // Cards are separated by 4 dp spacers. Each flag-dependent card puts its
                    // spacer inside its own if, so a disabled flag leaves no empty gap.
                    Spacer(Modifier.height(4.dp))
                    // Souvenirs de la bande.
                    BandMemoryCard(bandId = it.id, bandName = it.name)

                    // BandMemoryCard and BandHeartbeatCard receive only the band id and name; they
                    // are given none of the state holders of this class.
                    Spacer(Modifier.height(4.dp))
                    // Tchat Gz de la bande.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember(it) { BandChatAction(it, bandChatId, showBandChat) })
                            .testTag("Bandes.btn.tchatgz.${it.id}"),
                        shape = RoundedCornerShape(10.dp),
                        color = TogezerCyan.copy(alpha = 0.08f),
                    ) {
                        // Every access card shares this layout: an emoji at 16 sp, an 8 dp gap,
                        // then a localized title in bodySmall on OnBackground.
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("🗨️", fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.potes_tchatgz_title),
                                style = MaterialTheme.typography.bodySmall,
                                color = OnBackground,
                            )
                        }
                    }

                    // This is the last spacer outside a condition before the menu. The menu box
                    // below has no spacer before it, so it sits directly under the heartbeat card,
                    // or under whichever flagged card came last.
                    Spacer(Modifier.height(4.dp))
                    // Pouls de la bande.
                    BandHeartbeatCard(bandId = it.id, bandName = it.name)

                    // Mur vivant de la bande, affiché seulement si le flag LIVING_WALL est actif.
                    if (FeatureFlagsService(LocalContext.current).isEnabled(FeatureFlag.LIVING_WALL)) {
                        // A new FeatureFlagsService is built from the current context for this
                        // check. The aura and mood checks below each build their own instance.
                        Spacer(Modifier.height(4.dp))
                        // LivingWallAction records both the id and the name of the band before it
                        // raises showLivingWall, so the caller has both values once the flag is
                        // set.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = remember(it) { LivingWallAction(it, livingWallBandId, livingWallBandName, showLivingWall) }),
                            shape = RoundedCornerShape(10.dp),
                            color = TogezerGold.copy(alpha = 0.08f),
                        ) {
                            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("🧱", fontSize = 16.sp)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = stringResource(R.string.potes_livingwall_title),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = OnBackground,
                                )
                            }
                        }
                    }

                    // Aura de la bande, affichée seulement si le flag BAND_AURA est actif.
                    if (FeatureFlagsService(LocalContext.current).isEnabled(FeatureFlag.BAND_AURA)) {
                        // The spacer and the card share the BAND_AURA branch, so with the flag off
                        // neither is drawn.
                        Spacer(Modifier.height(4.dp))
                        // The aura card receives only the band id, not its name.
                        BandAuraCard(bandId = it.id)
                    }

                    // Ancre du menu déroulant de la bande.
                    Box {
                        // Bouton ouvrant le menu de la bande.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = remember(it) { BandMenuAction(it, bandMenuOpenFor, menuBandName, moodBandId) })
                                .testTag("PotesScreen.btn.bandMenu"),
                            shape = RoundedCornerShape(10.dp),
                            color = Color.White.copy(alpha = 0.05f),
                        ) {
                            // Tapping the menu button goes through BandMenuAction. That action
                            // writes the band id to bandMenuOpenFor, which the equality test below
                            // reads.
                            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("☰", fontSize = 16.sp)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = stringResource(R.string.potes_bande_menu_title),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = OnBackground,
                                )
                            }
                        }
                        // The menu opens only in the row whose id matches the shared holder. For
                        // example, if bandMenuOpenFor holds "b2", only the row for band "b2" gets
                        // expanded = true, and every other row stays collapsed.
                        val menuOpen = bandMenuOpenFor.value == it.id
                        // CloseMenuAction is remembered without keys because it holds only the
                        // shared holder, which it sets to null. The content lambda builds a
                        // BandMenuContent for this band, forwards the caller's callbacks and
                        // holders, and invokes it with the menu's ColumnScope receiver.
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = remember { CloseMenuAction(bandMenuOpenFor) },
                            content = { BandMenuContent(
                                it,
                                onInviteToBand,
                                onEvenementExpress,
                                onGrapheSocial,
                                bandMenuOpenFor,
                                lienDeBandeId,
                                activiteBande,
                                showVoicemail,
                                showSalon,
                                showBrain,
                                showBalance,
                                availabilityBandId,
                                availabilityBandName,
                                showAvailability,
                                showLexique,
                                rotationMembers,
                                showRotation,
                                showFunPoll,
                                perfectPlanMembers,
                                showPerfectPlan,
                                showAffinity,
                                showPersonalityFull,
                                showPredictive,
                                showBandWeather,
                                showPay,
                                showNfcTag,
                                showDjMode,
                                showBandHub,
                                showSouvenirs,
                            )(this) },
                        )
                    }

                    // Humeur de la bande, affichée seulement si le flag BAND_MOOD est actif.
                    if (FeatureFlagsService(LocalContext.current).isEnabled(FeatureFlag.BAND_MOOD)) {
                    // The spacer and the mood card are both inside the BAND_MOOD branch, like the
                    // other flagged cards.
                    Spacer(Modifier.height(4.dp))
                    // BandMoodAction writes this band's id to moodBandId and then sets
                    // showBandMood. Opening the menu writes the same moodBandId, so either path
                    // leaves it on this band.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember(it) { BandMoodAction(it, moodBandId, showBandMood) })
                            .testTag("PotesScreen.btn.bandMood"),
                        shape = RoundedCornerShape(10.dp),
                        color = TogezerMint.copy(alpha = 0.08f),
                    ) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("💭", fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.potes_bandmood_title),
                                style = MaterialTheme.typography.bodySmall,
                                color = OnBackground,
                            )
                        }
                    }
                    }

                    // The organism card has no feature-flag check and appears in every row.
                    Spacer(Modifier.height(4.dp))
                    // Organisme de la bande : toute la carte ouvre l'écran.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember(it) { OrganismAction(it, organismBandId, organismBandName, showOrganism) }),
                        shape = RoundedCornerShape(10.dp),
                        color = TogezerPink.copy(alpha = 0.08f),
                    ) {
                        // OrganismAction stores the id and the name before it sets showOrganism,
                        // just as the living-wall card does.
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("🧬", fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.potes_organism_title),
                                style = MaterialTheme.typography.bodySmall,
                                color = OnBackground,
                            )
                        }
                    }

                    // Tempérament (fiche de personnalité).
                    Spacer(Modifier.height(4.dp))
                    // This action is remembered without keys because it holds no band. Tapping the
                    // card sets showPersonality and records no band id, so every row's card sets
                    // the same flag.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember { PersonalityAction(showPersonality) }),
                        shape = RoundedCornerShape(10.dp),
                        color = TogezerPink.copy(alpha = 0.08f),
                    ) {
                        // The title uses the personality string resource; the text takes its
                        // colour from OnBackground like the other cards.
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("🪪", fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.potes_personality_title), style = MaterialTheme.typography.bodySmall, color = OnBackground)
                        }
                    }

                    // Traducteur de groupe.
                    Spacer(Modifier.height(4.dp))
                    // Like the personality card, the translator card only raises its flag and
                    // writes nothing about the band.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember { TranslatorAction(showTranslator) }),
                        shape = RoundedCornerShape(10.dp),
                        color = TogezerCyan.copy(alpha = 0.08f),
                    ) {
                        // The title comes from potes_translator_title; the card is tinted cyan,
                        // like the chat card.
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("🌍", fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.potes_translator_title), style = MaterialTheme.typography.bodySmall, color = OnBackground)
                        }
                    }

                    // Miroir de ton.
                    Spacer(Modifier.height(4.dp))
                    // The voice card is the last element of the row; like the two cards above it,
                    // it sets a flag only.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember { VoiceAction(showVoice) }),
                        shape = RoundedCornerShape(10.dp),
                        color = TogezerPink.copy(alpha = 0.08f),
                    ) {
                        // The layout matches the other access cards: emoji, gap, localized title.
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("🎙️", fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.potes_voice_title), style = MaterialTheme.typography.bodySmall, color = OnBackground)
                        }
                    }
                }
    }
}

/**
 * Holds the band together with the callback, so a remembered object can be passed to onLongClick;
 * invoking it calls onEvenementExpress with that band.
 */
private class EvenementExpressAction(private val it: BandeUI, private val onEvenementExpress: (BandeUI) -> Unit) : () -> Unit {
    /**
     * The band passed is the one captured when the action was created, which the remember keys
     * keep equal to the current row's band.
     */
    override fun invoke() = onEvenementExpress(it)
}

// L'emoji est purement décoratif : sa sémantique est effacée.
private object EmojiSemanticsAction : (SemanticsPropertyReceiver) -> Unit {
    /**
     * The body is empty on purpose: clearAndSetSemantics first removes the node's semantics and
     * those of its children, then applies this block, so none are set.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
    }
}

/**
 * Same pattern as EvenementExpressAction, with the constructor arguments in the order of the
 * remember keys at the call site.
 */
private class OuvrirPanneauAction(private val onOuvrirPanneau: (BandeUI) -> Unit, private val it: BandeUI) : () -> Unit {
    /**
     * Calls onOuvrirPanneau with the captured band.
     */
    override fun invoke() = onOuvrirPanneau(it)
}

/**
 * The click action for the pending-invitations text; it touches only invitationsDeBandeId.
 */
private class InvitationsAction(private val it: BandeUI, private val invitationsDeBandeId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Only the band id is written; the name is not recorded here.
        invitationsDeBandeId.value = it.id
    }
}

/**
 * Writes two holders for the band chat: which band, and whether to show it.
 */
private class BandChatAction(private val it: BandeUI, private val bandChatId: MutableState<String?>, private val showBandChat: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The id is assigned before the visibility flag, so by the time showBandChat is true,
        // bandChatId already names this band.
        bandChatId.value = it.id; showBandChat.value = true
    }
}

/**
 * Captures three holders so one tap can set the living-wall band id, its name and its visibility.
 */
private class LivingWallAction(private val it: BandeUI, private val livingWallBandId: MutableState<String?>, private val livingWallBandName: MutableState<String?>, private val showLivingWall: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The id is written first.
        livingWallBandId.value = it.id
        // The band's name is stored next to its id, in its own holder.
        livingWallBandName.value = it.name
        // The visibility flag is raised last, after both the id and the name are set.
        showLivingWall.value = true
    }
}

/**
 * Used by every row's menu button. Because all rows share bandMenuOpenFor, a tap in a second row
 * moves the open menu to that row's band.
 */
private class BandMenuAction(private val it: BandeUI, private val bandMenuOpenFor: MutableState<String?>, private val menuBandName: MutableState<String?>, private val moodBandId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // ouvre le menu de cette bande et retient son nom et son id
        bandMenuOpenFor.value = it.id
        // The name of the band whose menu is open is kept in menuBandName.
        menuBandName.value = it.name
        // The same id also goes to moodBandId, so opening the menu alone changes the mood target,
        // even if the mood card is never tapped.
        moodBandId.value = it.id
    }
}

/**
 * The mood card's action: it sets the band and then shows the mood view.
 */
private class BandMoodAction(private val it: BandeUI, private val moodBandId: MutableState<String?>, private val showBandMood: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The id is set first, then the flag, in one handler.
        moodBandId.value = it.id; showBandMood.value = true
    }
}

/**
 * Captures three holders so one tap sets the organism band id, its name and its visibility.
 */
private class OrganismAction(private val it: BandeUI, private val organismBandId: MutableState<String?>, private val organismBandName: MutableState<String?>, private val showOrganism: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The order matches LivingWallAction: id, then name, then the visibility flag.
        organismBandId.value = it.id; organismBandName.value = it.name; showOrganism.value = true
    }
}

/**
 * The dismiss action for every row's dropdown menu.
 */
private class CloseMenuAction(private val bandMenuOpenFor: MutableState<String?>) : () -> Unit {
    /**
     * null equals no band id, so after this no row's menuOpen test is true and every menu
     * collapses.
     */
    override fun invoke() { bandMenuOpenFor.value = null }
}

// Contenu du menu déroulant d'une bande.
internal class BandMenuContent(private val it: BandeUI, private val onInviteToBand: (BandeUI) -> Unit, private val onEvenementExpress: (BandeUI) -> Unit, private val onGrapheSocial: (BandeUI) -> Unit, private val bandMenuOpenFor: MutableState<String?>, private val lienDeBandeId: MutableState<String?>, private val activiteBande: MutableState<String?>, private val showVoicemail: MutableState<Boolean>, private val showSalon: MutableState<Boolean>, private val showBrain: MutableState<Boolean>, private val showBalance: MutableState<Boolean>, private val availabilityBandId: MutableState<String?>, private val availabilityBandName: MutableState<String?>, private val showAvailability: MutableState<Boolean>, private val showLexique: MutableState<Boolean>, private val rotationMembers: MutableState<List<String>?>, private val showRotation: MutableState<Boolean>, private val showFunPoll: MutableState<Boolean>, private val perfectPlanMembers: MutableState<List<String>?>, private val showPerfectPlan: MutableState<Boolean>, private val showAffinity: MutableState<Boolean>, private val showPersonalityFull: MutableState<Boolean>, private val showPredictive: MutableState<Boolean>, private val showBandWeather: MutableState<Boolean>, private val showPay: MutableState<Boolean>, private val showNfcTag: MutableState<Boolean>, private val showDjMode: MutableState<Boolean>, private val showBandHub: MutableState<Boolean>, private val showSouvenirs: MutableState<Boolean>) : @Composable (ColumnScope) -> Unit {
    /**
     * Fills the dropdown for one band. The ColumnScope argument is not used, since the entries go
     * into a Column of their own. Entries appear according to the band's actif and dissolution
     * fields and to individual feature flags.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The full-width column stacks the title and then each entry in the order they are
        // written.
        Column(Modifier.fillMaxWidth()) {
            // The muted labelSmall title heads the menu and cannot be tapped.
            Text(
                text = stringResource(R.string.bande_menu_title),
                style = MaterialTheme.typography.labelSmall,
                color = OnSurfaceMuted,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
            // This colour is passed explicitly only to the first three entries; the rest pass
            // OnSurfaceMuted directly, which is the same value.
            val bandMenuColor = OnSurfaceMuted
            // Inviter, lien et événement express pour une bande active seulement ; « Activité »
            // masquée pendant une dissolution ; les outils à drapeau selon leur drapeau.
            val flags = FeatureFlagsService(LocalContext.current)
            // Inviting is offered only to an active band. This entry and the next two call a
            // callback with the band and do not clear bandMenuOpenFor themselves.
            if (it.actif) PotesScreenDropdownItem(stringResource(R.string.bande_menu_inviter), "✉️", bandMenuColor) { onInviteToBand(it) }
            // The express-event entry follows the same actif rule as invitation.
            if (it.actif) PotesScreenDropdownItem(stringResource(R.string.bande_menu_apporter_evenement), "📅", bandMenuColor) { onEvenementExpress(it) }
            // The social graph entry is shown whatever the band's state or flags.
            PotesScreenDropdownItem(text = stringResource(R.string.potes_graphe_title), symbole = "◉", color = bandMenuColor) { onGrapheSocial(it) }
            // Souvenirs : le bilan de l'année de la bande.
            PotesScreenDropdownItem(
                text = stringResource(R.string.bande_menu_souvenirs),
                symbole = "📷",
                color = OnSurfaceMuted,
                action = remember(bandMenuOpenFor) { ClickAction(bandMenuOpenFor, showSouvenirs) },
            )
            // Liens de bande.
            if (it.actif) PotesScreenDropdownItem(stringResource(R.string.potes_alliances_title), "🤝", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // Each of the following entries first sets bandMenuOpenFor to null, which
                // collapses the menu, and then writes its own target. Here the target is this
                // band's id in lienDeBandeId.
                lienDeBandeId.value = b.id
            }
            // Activité de bande.
            if (it.dissolution == null) PotesScreenDropdownItem(stringResource(R.string.potes_activity_title), "📖", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // This entry depends only on dissolution, not on actif. For example, a band with
                // actif = false and dissolution = null shows Activité but no invitation,
                // express-event or alliance entry.
                activiteBande.value = b.id
            }
            // Messagerie vocale de groupe.
            if (flags.isEnabled(FeatureFlag.BAND_VOICEMAIL)) PotesScreenDropdownItem(stringResource(R.string.potes_voicemail_title), "🎙️", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // Only the flag is written. Unlike the availability entry, no band id or name is
                // stored by this entry.
                showVoicemail.value = true
            }
            // Salon vidéo.
            if (flags.isEnabled(FeatureFlag.VIRTUAL_SALON)) PotesScreenDropdownItem(stringResource(R.string.salon_ouvrir), "📹", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The video salon entry also sets just its visibility flag.
                showSalon.value = true
            }
            // The brainstorm entry is shown only when the SOCIAL_BRAIN flag is on.
            if (flags.isEnabled(FeatureFlag.SOCIAL_BRAIN)) PotesScreenDropdownItem(stringResource(R.string.delib_mode_brainstorm), "💡", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // Like the other flag-only entries, it records no band id.
                showBrain.value = true
            }
            // Fil Balance de la bande.
            if (flags.isEnabled(FeatureFlag.FRIEND_BALANCE)) PotesScreenDropdownItem(stringResource(R.string.potes_fil_balance_title), "⚖️", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The balance feed entry sets only showBalance.
                showBalance.value = true
            }
            // Disponibilités de la bande.
            PotesScreenDropdownItem(stringResource(R.string.availability_title), "🕐", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The availability entry has no flag or state condition. It writes the band id
                // before its name.
                availabilityBandId.value = b.id
                // The band name goes to availabilityBandName, next to the id.
                availabilityBandName.value = b.name
                // The flag is raised after both values are set.
                showAvailability.value = true
            }
            // Lexique de bande.
            PotesScreenDropdownItem(stringResource(R.string.lexique_fiche_title), "📖", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The lexique entry has no condition and writes only its flag.
                showLexique.value = true
            }
            // Tour de rôle.
            PotesScreenDropdownItem(stringResource(R.string.rotation_title), "🔄", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The band's memberNames are copied into rotationMembers before the rotation view
                // flag is set.
                rotationMembers.value = b.memberNames
                // The flag is set after the member names are stored.
                showRotation.value = true
            }
            // Sondage amusant.
            PotesScreenDropdownItem(stringResource(R.string.funpoll_title), "🗳️", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The fun poll entry stores no member list, unlike rotation and perfect plan.
                showFunPoll.value = true
            }
            // Plan parfait.
            PotesScreenDropdownItem(stringResource(R.string.perfectplan_title), "✨", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // As with rotation, the member names are stored first.
                perfectPlanMembers.value = b.memberNames
                // The flag follows the member names.
                showPerfectPlan.value = true
            }
            // Affinités de la bande.
            PotesScreenDropdownItem(stringResource(R.string.potes_086_affinity_title), "🎯", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // Affinity, personality, predictive and weather entries each set a single flag and
                // carry no band data.
                showAffinity.value = true
            }
            // Personnalités.
            PotesScreenDropdownItem(stringResource(R.string.personality_full_title), "🧬", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The personality-full flag is separate from showPersonality, which the card
                // outside the menu sets.
                showPersonalityFull.value = true
            }
            // Signaux prédictifs du groupe.
            PotesScreenDropdownItem(stringResource(R.string.predictive_title), "🌅", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The predictive entry writes only showPredictive.
                showPredictive.value = true
            }
            // Bulletin de groupe.
            PotesScreenDropdownItem(stringResource(R.string.bandweather_title), "📰", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The weather bulletin entry writes only showBandWeather.
                showBandWeather.value = true
            }
            // Frais partagés.
            if (flags.isEnabled(FeatureFlag.TOGEZER_PAY)) PotesScreenDropdownItem(stringResource(R.string.potes_085_pay_title), "💶", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The shared-expenses entry appears only when the TOGEZER_PAY flag is on.
                showPay.value = true
            }
            // Tag NFC et mode DJ de la bande.
            if (flags.isEnabled(FeatureFlag.NFC_TAG)) PotesScreenDropdownItem("Tag NFC", "🏷️", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The NFC entry's label is a literal, not a string resource, so it does not change
                // with the locale.
                showNfcTag.value = true
            }
            // The DJ entry also uses a literal label and depends on the DJ_MODE flag.
            if (flags.isEnabled(FeatureFlag.DJ_MODE)) PotesScreenDropdownItem("DJ Mode", "🔊", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // Only showDjMode is written.
                showDjMode.value = true
            }
            // Événements, jeux, cagnottes et abonnement de la bande.
            PotesScreenDropdownItem("Événements, jeux & cagnottes", "🏠", OnSurfaceMuted) { b ->
                bandMenuOpenFor.value = null
                // The hub entry, also with a literal label, is shown regardless of flags and
                // state.
                showBandHub.value = true
            }
            // A 2 dp spacer closes the column under the last entry.
            Spacer(Modifier.height(2.dp))
        }
    }

    /** Entrée du menu : symbole et libellé ; l'appui passe la bande de ce menu à [action]. */
    @Composable
    private fun PotesScreenDropdownItem(text: String, symbole: String, color: Color, action: (BandeUI) -> Unit) =
        DropdownMenuItem(text = { Text(text, color = color) }, onClick = { action(it) }, leadingIcon = { Text(symbole) })
}

/**
 * The souvenirs entry's action, remembered with bandMenuOpenFor as its key. It ignores the band it
 * receives, so which band is meant is not recorded here.
 */
private class ClickAction(private val bandMenuOpenFor: MutableState<String?>, private val showSouvenirs: MutableState<Boolean>) : (BandeUI) -> Unit {
    /**
     * The menu is closed first, in the same order as the other entries.
     */
    override fun invoke(b: BandeUI) { bandMenuOpenFor.value = null
                                      // Then the souvenirs flag is raised.
                                      showSouvenirs.value = true
                                }
}

/**
 * Created once per row without keys, since it holds only the flag holder.
 */
private class PersonalityAction(private val showPersonality: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Every call sets the flag to true; nothing here sets it back to false.
        showPersonality.value = true
    }
}

/**
 * Same shape as PersonalityAction, for the translator flag.
 */
private class TranslatorAction(private val showTranslator: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Sets showTranslator to true without naming a band.
        showTranslator.value = true
    }
}

/**
 * Same shape, for the voice flag.
 */
private class VoiceAction(private val showVoice: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Sets showVoice to true; it is never reset in this code.
        showVoice.value = true
    }
}
