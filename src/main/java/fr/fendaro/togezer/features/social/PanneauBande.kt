/*
 * Shows one bande in a full-height bottom sheet: a header with emoji, name, member count and a
 * dissolution or inactive banner, a member list loaded in the background, rename and invite
 * actions, a surprise-mode entry, a reactivation button and a dissolve, cancel or resume gesture.
 * Which of these appear depends on whether the bande is active, whether a dissolution is pending,
 * and whether moi matches ownerUID or a member uid. Most local state sits in remember blocks keyed
 * by bande.id, so showing another bande resets open dialogs, hidden members and pending flags.
 * Server calls run on composition-scoped coroutines and put a message string into state, which an
 * AlertDialog then shows. A completed dissolution closes the panel once its message is
 * acknowledged, and a successful reactivation closes it at once.
 */
package fr.fendaro.togezer.features.social

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.bandes.DissolutionBande
import fr.fendaro.togezer.data.bandes.IssueDissolution
import fr.fendaro.togezer.data.bandes.IssueReprise
import fr.fendaro.togezer.data.tchatgz.BandesApi
import fr.fendaro.togezer.data.trouvable.MacaronsRepository
import fr.fendaro.togezer.data.user.NomAffiche
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.components.Macaron
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.R
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Le panneau d'une bande : en-tête, liste des membres, actions et geste de dissolution.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PanneauBande(
    bande: BandeDuPanneau,
    /** Mon uid, s'il est connu. */
    moi: String?,
    /** Écrit à un membre (reçoit son uid). */
    onEcrire: (String) -> Unit,
    onRenommer: () -> Unit,
    onInviter: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Ouvert en entier, sans état à moitié déplié.
    val etat = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Controls the surprise-mode dialog. Its remember has no key, so unlike the child states it
    // does not reset when bande.id changes while this composable stays in place.
    var surprise by remember { mutableStateOf(false) }

    // Dismissing the sheet only forwards to onDismiss, so the caller decides whether the panel
    // disappears. testTagsAsResourceId exposes the test tags below as resource ids to UI
    // automation.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = etat,
        containerColor = BackgroundDark,
        modifier = Modifier
            .semantics { testTagsAsResourceId = true }
            .testTag("Bande.screen.main"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
        ) {
            // Composition order sets the vertical order: header, members, then active-only
            // actions, then reactivation, then the dissolution gesture, which returns early and
            // draws nothing when no gesture applies.
            EnTeteBande(bande)
            Spacer(Modifier.height(18.dp))

            ListeDesMembres(bande = bande, moi = moi, onEcrire = onEcrire)

            // Rename and invite only make sense on an active bande. An inactive one instead offers
            // reactivation or the dissolution gesture.
            if (bande.actif) {
                Spacer(Modifier.height(14.dp))
                ActionsDuPanneau(onRenommer = onRenommer, onInviter = onInviter)
            }
            // Mode surprise : la bande prépare une sortie mystère à ses membres.
            if (bande.actif) TextButton(onClick = { surprise = true }, modifier = Modifier.testTag("Bande.btn.surprise")) {
                // The emoji prefix is added in code, so the string resource holds only the label.
                Text("🎭 " + stringResource(R.string.surprisemode_mode_surprise), color = OnBackground)
            }
            // Une bande désactivée (hors dissolution) revient par son chef.
            if (!bande.actif && bande.dissolution == null && moi != null && moi == bande.ownerUID) {
                Spacer(Modifier.height(14.dp))
                // Reached only when the bande is inactive, has no pending dissolution and moi is
                // non-null and equals ownerUID. A pending dissolution is handled by
                // GesteDeDissolution instead, so the two buttons never compete.
                Reactivation(bande = bande, onDismiss = onDismiss)
            }

            // Dissoudre, annuler ou reprendre selon le rôle et l'état de la bande.
            GesteDeDissolution(bande = bande, moi = moi, onDismiss = onDismiss)
        }
    }
    // The dialog sits outside the sheet's content and uses full width. It gets the names of every
    // member except moi, each taken from the public-profile cache or replaced by "Pote" when
    // missing. When moi is null, the filter keeps all members. Closing it from inside resets the
    // flag.
    if (surprise) androidx.compose.ui.window.Dialog(onDismissRequest = { surprise = false },
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
        fr.fendaro.togezer.features.surprise.SurpriseModeScreen(bande.id,
            bande.memberUIDs.filter { it != moi }.map { ProfilsPublics.nomEnCache(it) ?: "Pote" }) { surprise = false }
    }
}

/**
 * Draws the emoji avatar, the name and the member count, then either the dissolution banner or,
 * failing that, the inactive banner.
 */
@Composable
private fun EnTeteBande(bande: BandeDuPanneau) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Avatar : l'émoji de la bande.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(bande.couleur.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            // The circle behind the emoji uses the bande colour at 20% alpha, so the emoji stays
            // readable on any colour.
            Text(text = bande.emoji, fontSize = 26.sp)
        }

        Spacer(Modifier.width(14.dp))

        // Weight 1f lets the text column take the width left after the 52dp avatar and 14dp gap,
        // so long names wrap to two lines and then ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = bande.nom,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                // Une bande inactive s'affiche atténuée.
                color = if (bande.actif) OnBackground else OnSurfaceMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("Bande.lbl.nom"),
            )
            Spacer(Modifier.height(2.dp))
            // The plural resource is used only above one member, so 3 gives the plural text while
            // both 1 and 0 use the singular one. Both variants share one test tag.
            Text(
                text = if (bande.membres > 1) {
                    stringResource(R.string.panneau_bande_membres, bande.membres)
                } else {
                    stringResource(R.string.panneau_bande_membre, bande.membres)
                },
                style = MaterialTheme.typography.bodySmall,
                color = OnSurfaceMuted,
                // Un seul identifiant pour le pluriel et le singulier.
                modifier = Modifier.testTag("PanneauBande.txt.membres"),
            )
        }
    }

    // Bandeau de dissolution : la date d'échéance.
    bande.dissolution?.let { d ->
        Spacer(Modifier.height(12.dp))
        // echeanceMs is an epoch time in milliseconds, formatted as a long date in the device's
        // default locale.
        val date = DateFormat.getDateInstance(DateFormat.LONG).format(Date(d.echeanceMs))
        Text(
            text = stringResource(R.string.bande_dissolution_bandeau, date),
            style = MaterialTheme.typography.bodySmall,
            color = TogezerGold,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(TogezerGold.copy(alpha = 0.1f))
                .padding(10.dp)
                .testTag("Bande.lbl.dissolution"),
        )
    } ?: run {
        // Une bande inactive le signale.
        if (!bande.actif) {
            // This runs from the run branch, which is reached only when dissolution is null, so
            // the dissolution banner and the inactive banner never appear together.
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.panneau_bande_inactive),
                style = MaterialTheme.typography.bodySmall,
                color = TogezerGold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(TogezerGold.copy(alpha = 0.1f))
                    .padding(10.dp)
                    .testTag("PanneauBande.txt.inactive"),
            )
        }
    }
}

/**
 * Loads member profiles for the bande and draws the scrollable list. It also owns the
 * leave-confirmation dialog, its outcome dialog and the member detail sheet.
 */
@Composable
private fun ListeDesMembres(
    bande: BandeDuPanneau,
    moi: String?,
    onEcrire: (String) -> Unit,
) {
    // Stays empty until the loading effect finishes, and the empty list is what makes the loading
    // text show.
    var membres by remember(bande.id) { mutableStateOf(emptyList<MembreDeBande>()) }
    var membreOuvert by remember(bande.id) { mutableStateOf<MembreDeBande?>(null) }
    // Membres retirés, masqués de la liste.
    var masques by remember(bande.id) { mutableStateOf(setOf<String>()) }
    // Dialogue « quitter la bande » — la ligne affiche le geste, l'action vit ici.
    var quitterOuvert by remember(bande.id) { mutableStateOf(false) }
    // Message returned by quitterBande through its callback. While non-null, the outcome dialog is
    // shown.
    var issueDepart by remember(bande.id) { mutableStateOf<String?>(null) }
    // Tied to this composable, so a leave or remove request still running is cancelled if the list
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Confirming closes the dialog before launching quitterBande, so a second tap cannot start
    // another request from the same dialog.
    if (quitterOuvert) {
        AlertDialog(
            onDismissRequest = { quitterOuvert = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        quitterOuvert = false
                        scope.launch { quitterBande(bande, context) { msg -> issueDepart = msg } }
                    },
                    modifier = Modifier.testTag("PanneauBande.btn.quitterConfirme"),
                ) { Text(stringResource(R.string.bande_quitter_confirmer)) }
            },
            dismissButton = {
                TextButton(onClick = { quitterOuvert = false }) {
                    Text(stringResource(R.string.action_annuler))
                }
            },
            title = { Text(stringResource(R.string.panneau_bande_quitter_titre, bande.nom)) },
            text = { Text(stringResource(R.string.panneau_bande_quitter_texte)) },
            containerColor = BackgroundDark,
        )
    }

    // Shows any message quitterBande reports, success or failure alike. Both OK and outside-tap
    // clear it.
    issueDepart?.let { msg ->
        AlertDialog(
            onDismissRequest = { issueDepart = null },
            confirmButton = { TextButton(onClick = { issueDepart = null }) { Text(stringResource(R.string.action_ok)) } },
            text = { Text(msg) },
            modifier = Modifier.testTag("PanneauBande.dlg.issueDepart"),
            containerColor = BackgroundDark,
        )
    }

    // Recharge aussi quand la version des profils publics change.
    val versionMiroir by ProfilsPublics.version.collectAsState()
    // Reruns when the bande, its member uid list or the profile mirror version changes, and
    // cancels any load still in flight for the old keys.
    LaunchedEffect(bande.id, bande.memberUIDs, versionMiroir) {
        // An empty uid list skips both repositories and keeps the loading text on screen.
        if (bande.memberUIDs.isEmpty()) {
            membres = emptyList()
            return@LaunchedEffect
        }
        // The result is read as a map from uid to a profile map.
        val publics = ProfilsPublics.charger(bande.memberUIDs)
        // Called before the rows are built and its return value is not used. Rows later read
        // macarons through MacaronsRepository.enCache.
        MacaronsRepository.charger(bande.memberUIDs)
        // Row order follows memberUIDs. A uid with no loaded profile gets pub = null, a name from
        // NomAffiche.public(null) and no photo. photoURL is kept only when it is a String.
        membres = bande.memberUIDs.map { uid ->
            val pub = publics[uid]
            MembreDeBande(
                uid = uid,
                nom = NomAffiche.`public`(pub),
                photoURL = pub?.get("photoURL") as? String,
            )
        }
    }

    Text(
        text = stringResource(R.string.panneau_bande_titre_membres),
        style = MaterialTheme.typography.labelMedium,
        color = OnSurfaceMuted,
        modifier = Modifier.testTag("PanneauBande.txt.titreMembres"),
    )
    Spacer(Modifier.height(8.dp))

    // The same text serves for loading and for a bande with no members, because both leave membres
    // empty.
    if (membres.isEmpty()) {
        Text(
            text = stringResource(R.string.panneau_bande_membres_chargement),
            style = MaterialTheme.typography.bodySmall,
            color = OnSurfaceMuted.copy(alpha = 0.6f),
            modifier = Modifier.testTag("PanneauBande.txt.membresVides"),
        )
    } else {
        // Fiche du membre ouvert depuis sa ligne.
        membreOuvert?.let { m ->
            FicheMembre(
                membre = m,
                couleur = bande.couleur,
                onEcrire = {
                    membreOuvert = null
                    onEcrire(m.uid)
                },
                onDismiss = { membreOuvert = null },
            )
        }
        // The 320dp cap keeps long member lists scrolling inside the bottom sheet instead of
        // stretching it.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .testTag("PanneauBande.list.membres"),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Hidden members are filtered at draw time, so a removed member disappears without
            // reloading profiles. Lazy keys must be unique, so each uid is expected once in
            // memberUIDs.
            val visibles = membres.filter { it.uid !in masques }
            items(visibles, key = { it.uid }) { m ->
                LigneMembre(
                    membre = m,
                    bande = bande,
                    estMoi = m.uid == moi,
                    // Je suis le chef, il n'est pas moi, et la bande est encore active.
                    peutRetirer = bande.actif && bande.ownerUID == moi && m.uid != moi && m.uid != bande.ownerUID,
                    // Un membre non-chef peut partir tout seul.
                    peutQuitter = bande.actif && m.uid == moi && bande.ownerUID != moi,
                    onEcrire = { onEcrire(m.uid) },
                    onOuvrir = { membreOuvert = m },
                    onRetirer = {
                        scope.launch { retirerDeBande(bande, moi, m) { masques = masques + it } }
                    },
                    onQuitter = { quitterOuvert = true },
                )
            }
        }
    }
}

/**
 * Draws one member row. Every permission arrives as a precomputed flag, so the row itself never
 * checks ownership.
 */
@Composable
internal fun LigneMembre(
    membre: MembreDeBande,
    bande: BandeDuPanneau,
    estMoi: Boolean,
    peutRetirer: Boolean,
    peutQuitter: Boolean,
    onEcrire: () -> Unit,
    onOuvrir: () -> Unit,
    onRetirer: () -> Unit,
    onQuitter: () -> Unit,
) {
    // My own row gets no click handler, since opening my own detail sheet has no use. Clipping
    // before clickable keeps the ripple inside the rounded corners.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            // Toute la ligne d'un autre membre ouvre sa fiche.
            .let { if (estMoi) it else it.clickable { onOuvrir() } }
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .testTag("Bande.row.membre.${membre.uid}"),
    ) {
        // L'avatar est masqué à l'accessibilité : le nom est lu juste à côté.
        AvatarUID(
            uid = membre.uid,
            nomConnu = membre.nom,
            taille = 36.dp,
            couleur = bande.couleur,
            modifier = Modifier.clearAndSetSemantics { },
        )
        // The avatar carries no semantics, so screen readers read only the name text that follows.
        Spacer(Modifier.width(12.dp))
        // fill = false lets the name shrink and ellipsize without taking spare width, so the
        // macaron sits right after it. A member that is not lisible shows the fallback label,
        // dimmed.
        Text(
            text = if (membre.lisible) membre.nom
            else stringResource(R.string.panneau_bande_membre_sans_nom),
            style = MaterialTheme.typography.bodyMedium,
            // Un membre sans nom lisible s'affiche atténué.
            color = if (membre.lisible) OnBackground else OnSurfaceMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(8.dp))

        // Macaron du membre, lu depuis le cache.
        Macaron(uid = membre.uid, macarons = MacaronsRepository.enCache(membre.uid))

        // Takes the remaining width, pushing the action buttons to the right edge whatever the
        // name length.
        Spacer(Modifier.weight(1f))

        // Writing is offered on every row except mine. Its icon has no description.
        if (!estMoi) {
            IconButton(
                onClick = onEcrire,
                modifier = Modifier
                    .size(32.dp)
                    .testTag("Bande.btn.ecrire.${membre.uid}"),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_message_new),
                    contentDescription = null,
                    tint = TogezerMint,
                )
            }
        }
        // « Quitter la bande » : sur ma propre ligne seulement.
        if (estMoi && peutQuitter) {
            IconButton(
                onClick = onQuitter,
                modifier = Modifier
                    .size(32.dp)
                    .testTag("Bande.btn.quitter"),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_bande_sortie),
                    contentDescription = stringResource(R.string.bande_quitter_titre),
                    tint = Error.copy(alpha = 0.7f),
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        if (peutRetirer) {
            IconButton(
                onClick = onRetirer,
                modifier = Modifier
                    .size(32.dp)
                    .testTag("PanneauBande.btn.retirer.${membre.uid}"),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_panneau_bande_retirer),
                    contentDescription = stringResource(R.string.panneau_bande_retirer),
                    tint = Error.copy(alpha = 0.7f),
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/**
 * Fiche d'un membre : avatar, nom, macaron et un bouton pour lui écrire.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FicheMembre(
    membre: MembreDeBande,
    couleur: Color,
    onEcrire: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Without an explicit sheet state, this sheet uses the default state, unlike the panel's
    // full-height sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = BackgroundDark,
        modifier = Modifier.testTag("PanneauBande.screen.fiche"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .padding(bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Same avatar component as the row, at 72dp, tinted with the bande colour passed in.
            AvatarUID(uid = membre.uid, nomConnu = membre.nom, taille = 72.dp, couleur = couleur)
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (membre.lisible) membre.nom
                else stringResource(R.string.panneau_bande_membre_sans_nom),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (membre.lisible) OnBackground else OnSurfaceMuted,
                modifier = Modifier.testTag("PanneauBande.txt.ficheNom"),
            )
            // Reads macarons from the cache only, so it shows whatever the list's loading effect
            // already stored.
            Macaron(uid = membre.uid, macarons = MacaronsRepository.enCache(membre.uid))

            Spacer(Modifier.height(20.dp))

            // The caller's onEcrire first closes this sheet and then opens the conversation.
            TextButton(
                onClick = onEcrire,
                modifier = Modifier.testTag("PanneauBande.btn.ficheEcrire"),
            ) { Text(stringResource(R.string.panneau_bande_fiche_ecrire)) }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Shown only for an active bande. Each button carries an icon and a label, and the icon has no
 * description because the label names the action.
 */
@Composable
private fun ActionsDuPanneau(
    onRenommer: () -> Unit,
    onInviter: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = onRenommer,
            modifier = Modifier.testTag("PanneauBande.btn.renommer"),
        ) {
            Icon(painter = painterResource(R.drawable.ic_panneau_bande_renommer), contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.panneau_bande_action_renommer))
        }
        // The weighted spacer puts rename at the left edge and invite at the right.
        Spacer(Modifier.weight(1f))
        TextButton(
            onClick = onInviter,
            modifier = Modifier.testTag("PanneauBande.btn.inviter"),
        ) {
            Icon(painter = painterResource(R.drawable.ic_panneau_bande_inviter), contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.panneau_bande_action_inviter))
        }
    }
}

/**
 * Geste de dissolution : le chef peut dissoudre la bande ou annuler une dissolution en cours ;
 * un membre peut reprendre une bande en cours de dissolution.
 */
@Composable
private fun GesteDeDissolution(
    bande: BandeDuPanneau,
    moi: String?,
    onDismiss: () -> Unit,
) {
    // All four states are keyed by bande.id. enCours disables the button while a request runs, and
    // issue holds the result message.
    var aConfirmer by remember(bande.id) { mutableStateOf(false) }
    var enCours by remember(bande.id) { mutableStateOf(false) }
    var issue by remember(bande.id) { mutableStateOf<String?>(null) }
    // Une fois la bande dissoute, le panneau se ferme après le message.
    var fermerApres by remember(bande.id) { mutableStateOf(false) }
    // Requests started here are cancelled if the gesture leaves composition before the server
    // answers.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Le geste proposé selon le rôle et l'état de la bande.
    val estChef = moi != null && moi == bande.ownerUID
    // Branch order matters. The owner sees dissoudre on an active bande with no dissolution and
    // annuler whenever one is pending, so an owner never gets reprendre. A non-owner gets
    // reprendre only if moi is in memberUIDs during a dissolution. An inactive bande with no
    // dissolution gives null.
    val groupe: String? = when {
        bande.dissolution == null && bande.actif && estChef -> "dissoudre"
        bande.dissolution != null && estChef -> "annuler"
        // Un membre non chef ne peut que reprendre une bande en dissolution.
        bande.dissolution != null && moi != null && bande.memberUIDs.contains(moi) -> "reprendre"
        else -> null
    }

    // Both OK and outside-tap clear the message and, only after a completed dissolution, close the
    // panel through onDismiss.
    issue?.let { msg ->
        AlertDialog(
            onDismissRequest = {
                issue = null
                if (fermerApres) onDismiss()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        issue = null
                        if (fermerApres) onDismiss()
                    },
                ) { Text(stringResource(R.string.action_ok)) }
            },
            text = { Text(msg) },
            modifier = Modifier.testTag("PanneauBande.dlg.issueDissolution"),
            containerColor = BackgroundDark,
        )
    }

    // In practice only dissoudre and reprendre reach this dialog, because annuler skips
    // confirmation. The title receives the bande name as a format argument.
    if (aConfirmer && groupe != null) {
        // Any groupe other than dissoudre gets the reprendre title and text.
        val (titre, texte) = when (groupe) {
            "dissoudre" -> R.string.bande_dissoudre_titre to R.string.bande_dissoudre_texte
            else -> R.string.bande_reprendre_titre to R.string.bande_reprendre_texte
        }
        // Confirming hides the dialog before agir runs, and agir sets enCours at once, so the main
        // button is disabled until the answer arrives.
        AlertDialog(
            onDismissRequest = { aConfirmer = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        aConfirmer = false
                        agir(scope, context, bande, groupe, setEncours = { enCours = it }, setIssue = { issue = it }, fermer = { fermerApres = true })
                    },
                    modifier = Modifier.testTag("PanneauBande.btn.dissolutionConfirme"),
                ) {
                    // The destructive choice is drawn in the error colour, and resuming in mint.
                    Text(
                        text = stringResource(if (groupe == "dissoudre") R.string.bande_dissoudre else R.string.bande_reprendre),
                        color = if (groupe == "dissoudre") Error else TogezerMint,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { aConfirmer = false }) { Text(stringResource(R.string.action_annuler)) }
            },
            title = { Text(stringResource(titre, bande.nom)) },
            text = { Text(stringResource(texte)) },
            containerColor = BackgroundDark,
        )
    }

    // The return comes after both dialogs, so the outcome message still shows when the new bande
    // state no longer yields a gesture, for example after a dissolution ends.
    if (groupe == null) return

    Spacer(Modifier.height(10.dp))
    // One destructuring supplies the label, test tag and colour. Any groupe other than dissoudre
    // and annuler falls to the reprendre triple.
    val (label, tag, couleur) = when (groupe) {
        "dissoudre" -> Triple(R.string.bande_dissoudre, "Bande.btn.dissoudre", Error)
        "annuler" -> Triple(R.string.bande_dissolution_annuler, "Bande.btn.annulerDissolution", TogezerMint)
        else -> Triple(R.string.bande_reprendre, "Bande.btn.reprendre", TogezerMint)
    }
    // Only dissoudre and reprendre ask for confirmation first.
    TextButton(
        onClick = {
            // L'annulation part sans confirmation.
            if (groupe == "annuler") {
                // Same call as the confirm path. fermer only raises fermerApres, which the outcome
                // dialog reads.
                agir(scope, context, bande, groupe, setEncours = { enCours = it }, setIssue = { issue = it }, fermer = { fermerApres = true })
            } else {
                // Opens the confirmation dialog. The action itself waits for its confirm button.
                aConfirmer = true
            }
        },
        enabled = !enCours,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
    ) {
        Text(text = stringResource(label), color = couleur, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Runs the chosen gesture against BandesApi on the given scope and reports through callbacks, so
 * state stays in the composable that owns it.
 */
private fun agir(
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: Context,
    bande: BandeDuPanneau,
    groupe: String,
    setEncours: (Boolean) -> Unit,
    setIssue: (String) -> Unit,
    fermer: () -> Unit,
) {
    // Set before the coroutine starts, so the button is disabled in the same frame as the tap.
    setEncours(true)
    // Messages come from ctx.getString, because no composable string lookup is possible inside the
    // coroutine.
    scope.launch {
        // Every branch yields a message string, so each completed call ends in the outcome dialog.
        val msg = when (groupe) {
            "dissoudre" -> {
                // The server response goes to DissolutionBande.issueDissolution, which turns it
                // into one of three outcomes.
                val reponse = BandesApi.dissoudre(bande.id)
                // The when over issue has no else branch, so the message covers exactly DISSOUTE,
                // PERIODE and ECHEC.
                val issue = DissolutionBande.issueDissolution(reponse)
                when (issue) {
                    // Only here does the panel close after acknowledgement. fermer runs before
                    // setIssue, so the flag is set before the dialog can be dismissed.
                    IssueDissolution.DISSOUTE -> {
                        fermer()
                        ctx.getString(R.string.bande_dissoudre_faite, bande.nom)
                    }
                    // PERIODE and ECHEC leave the panel open with their own messages. Only PERIODE
                    // names the bande.
                    IssueDissolution.PERIODE -> ctx.getString(R.string.bande_dissoudre_periode, bande.nom)
                    IssueDissolution.ECHEC -> ctx.getString(R.string.bande_dissoudre_echec)
                }
            }
            // Seul `ok` décide du message.
            "annuler" -> {
                // Cancelling needs no confirmation, and its message depends only on reponse.ok.
                val reponse = BandesApi.annulerDissolution(bande.id)
                if (reponse.ok) ctx.getString(R.string.bande_dissolution_annulee, bande.nom)
                else ctx.getString(R.string.bande_dissolution_annuler_echec)
            }
            else -> {
                // The resume answer is classified by DissolutionBande.issueReprise and then mapped
                // to a string with texteDeReprise. Every resource is formatted with the bande
                // name.
                val reponse = BandesApi.reprendre(bande.id)
                ctx.getString(texteDeReprise(DissolutionBande.issueReprise(reponse)), bande.nom)
            }
        }
        // The message is set first, then the button is re-enabled.
        setIssue(msg)
        setEncours(false)
    }
}

/**
 * Maps each resume outcome to a string resource. The when has no else, so a new IssueReprise value
 * needs its own branch before this compiles.
 */
fun texteDeReprise(issue: IssueReprise): Int = when (issue) {
    IssueReprise.REPRISE -> R.string.bande_reprendre_fait
    IssueReprise.PLUS_DE_DISSOLUTION -> R.string.bande_reprendre_plus_dissoute
    IssueReprise.DEJA_REPRISE -> R.string.bande_reprendre_deja
    IssueReprise.TROP_TARD -> R.string.bande_reprendre_trop_tard
    IssueReprise.ECHEC -> R.string.bande_reprendre_echec
}

/** Réactiver la bande, après confirmation ; un échec le dit sans fermer le panneau. */
@Composable
private fun Reactivation(bande: BandeDuPanneau, onDismiss: () -> Unit) {
    // The reactivation request runs in this scope and is cancelled if the button leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Both flags are keyed by bande.id. echec stays set until another bande is shown.
    var aConfirmer by remember(bande.id) { mutableStateOf(false) }
    var echec by remember(bande.id) { mutableStateOf(false) }
    // A tap only opens the confirmation dialog. Nothing is sent yet.
    TextButton(onClick = { aConfirmer = true }, modifier = Modifier.fillMaxWidth().testTag("PanneauBande.btn.reactiver")) {
        Text(stringResource(R.string.bande_reactiver), color = TogezerMint)
    }
    // The failure note appears under the button and leaves the panel open so the user can try
    // again.
    if (echec) Text(stringResource(R.string.bande_activite_echec), color = TogezerGold, style = MaterialTheme.typography.bodySmall)
    // Confirming hides the dialog and calls BandesApi.reactiver. A result whose isSuccess is true
    // closes the panel, and any other result only sets echec.
    if (aConfirmer) {
        AlertDialog(
            onDismissRequest = { aConfirmer = false },
            title = { Text(stringResource(R.string.bande_reactiver)) },
            confirmButton = {
                TextButton(onClick = {
                    aConfirmer = false
                    scope.launch { if (BandesApi.reactiver(bande.id).isSuccess) onDismiss() else echec = true }
                }, modifier = Modifier.testTag("PanneauBande.btn.reactiverConfirme")) { Text(stringResource(R.string.bande_reactiver_confirmer)) }
            },
            dismissButton = { TextButton(onClick = { aConfirmer = false }) { Text(stringResource(R.string.action_annuler)) } },
        )
    }
}
