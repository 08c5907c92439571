/*
 * Shows pending band proposals from PropositionsBandeStore in two places: as a section embedded in
 * another screen, or as a full-screen list dialog. Both entry points collect the store's
 * propositions flow. The section asks FormeInbox.pour for one of three shapes, then draws nothing,
 * a single CartePropositionBande, or a tappable row with the count. Each card collects the store's
 * enCours set to lock itself while its own key is being processed, and calls the store's ecarter
 * or accepter directly. After a successful accepter, a card either runs its onCreee callback (in
 * the section) or stays in place and shows the created name (in the list, where onCreee is null).
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.bandes.FormeInbox
import fr.fendaro.togezer.data.bandes.PropositionBande
import fr.fendaro.togezer.data.bandes.PropositionsBandeStore
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

/** Emoji des cartes de proposition, aussi transmis à la bande créée. */
private const val EMOJI = "🎉"

/**
 * Boîte de réception des propositions de bande sous ses trois formes (`FormeInbox`) :
 * aucune → absente, une → la carte inline, plusieurs → la ligne de renvoi.
 */
@Composable
fun PropositionsBandeSection(
    onAllerAuxBandes: () -> Unit = {},
    onOuvrirListe: () -> Unit = {},
) {
    // Collected as Compose state, so each new value the store emits recomposes the section and may
    // switch it to another shape.
    val propositions by PropositionsBandeStore.propositions.collectAsState()
    // The Unique card gets onAllerAuxBandes as its onCreee, so a successful creation from the
    // section leaves through that callback instead of showing the in-card confirmation.
    when (val forme = FormeInbox.pour(propositions)) {
        FormeInbox.Aucune -> Unit
        is FormeInbox.Unique -> CartePropositionBande(forme.proposition, onAllerAuxBandes)
        is FormeInbox.Plusieurs -> LigneRenvoiPropositions(forme.nombre, onOuvrirListe)
    }
}

@Composable
private fun LigneRenvoiPropositions(nombre: Int, onOuvrir: () -> Unit) {
    // Clip comes before background and clickable so the fill and the ripple both follow the
    // rounded shape, and clickable comes before padding so the padded area is tappable too.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(SurfaceDark)
                .clickable { onOuvrir() }
                .padding(14.dp)
                .testTag("PropositionsBandeSection.renvoi"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("👥", fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the label the remaining width and pushes the chevron to the far end;
        // nombre is the format argument of bande_propositions_renvoi.
        Text(
            text = stringResource(R.string.bande_propositions_renvoi, nombre),
            color = OnBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        Text("›", color = Color.White.copy(alpha = 0.3f), fontSize = 18.sp)
    }
}

/**
 * Écran liste des propositions.
 * Chaque carte est auto-contenue : son propre état + les abonnés du store.
 */
@Composable
fun ListePropositionsBandesScreen(onDismiss: () -> Unit) {
    // Collected outside the Dialog, so removing the last proposal swaps the cards for the empty
    // state without closing the dialog.
    val propositions by PropositionsBandeStore.propositions.collectAsState()

    // usePlatformDefaultWidth = false lets the dialog span the full screen width, and
    // decorFitsSystemWindows = false lets its content extend under the system bars, so it behaves
    // as a page rather than a centred popup.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(BackgroundDark)
                    .testTag("ListePropositions.screen"),
        ) {
            // Barre titre + fermer
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.bande_propositions_titre_liste),
                    color = OnBackground,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("ListePropositions.btn.fermer"),
                ) {
                    Text(stringResource(R.string.common_fermer))
                }
            }

            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keying by cle keeps each card's remembered name and status with its proposal
                // when items are removed or reordered; onCreee = null selects the stay-in-place
                // confirmation after creation.
                items(propositions, key = { it.cle }) { propositions ->
                    CartePropositionBande(propositions, onCreee = null)
                }
                // Added as an extra lazy item only when the list is empty, so the empty message
                // and cards never show together.
                if (propositions.isEmpty()) {
                    item {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text("✨", fontSize = 30.sp)
                            Text(
                                stringResource(R.string.bande_propositions_vide_titre),
                                color = OnBackground,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                stringResource(R.string.bande_propositions_vide_soustitre),
                                color = OnSurfaceMuted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Carte d’une proposition de bande : créer depuis la section change de vue ;
 * dans la liste la carte reste, avec la confirmation de création.
 * Le bouton de création n’est actif qu’avec un nom saisi.
 */
@Composable
private fun CartePropositionBande(
    bande: PropositionBande,
    onCreee: (() -> Unit)?,
) {
    // The set of proposal keys with a request in progress is shared across all cards; this card
    // only checks whether its own key is in it.
    val enCours by PropositionsBandeStore.enCours.collectAsState()
    // All three local states are keyed on bande.cle, so they reset to blank, false and null if
    // this slot is reused for a different proposal.
    var nom by remember(bande.cle) { mutableStateOf("") }
    var elargie by remember(bande.cle) { mutableStateOf(false) }
    var erreur by remember(bande.cle) { mutableStateOf<String?>(null) }

    val cleEnCours = bande.cle in enCours
    // Le lieu de la bande, ou son titre si le lieu est absent ou vide.
    val titreAffiche = bande.lieu?.takeIf { it.isNotBlank() } ?: bande.titre

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(SurfaceDark)
                .padding(14.dp)
                .testTag("PropositionsBandeSection.carte.${bande.cle}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(EMOJI, fontSize = 20.sp)
            Spacer(Modifier.width(10.dp))
            // membres both selects the plural form and is the first format argument, with
            // titreAffiche second; a lieu of only spaces falls back to titre because of the
            // isNotBlank check above.
            Text(
                text = pluralStringResource(R.plurals.bande_proposition_combien, bande.membres, bande.membres, titreAffiche),
                color = OnBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
        }
        Text(stringResource(R.string.bande_proposition_question), color = TogezerGold, fontSize = 13.sp)
        // The member-names line is left out rather than drawn empty when noms has no entries.
        if (bande.noms.isNotEmpty()) {
            Text(
                text = bande.noms.joinToString(", "),
                color = OnSurfaceMuted,
                fontSize = 12.sp,
            )
        }

        // Copied to a local val so the null check can smart-cast a delegated var; once set, the
        // field and buttons give way to the creation confirmation until cle changes.
        val triage = erreur
        if (triage != null) {
            Text(stringResource(R.string.bande_proposition_creee, triage), color = TogezerMint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // Each edit clears elargie, so the failure message from an earlier attempt disappears
            // as soon as the name is changed.
            BasicTextField(
                value = nom,
                onValueChange = {
                    nom = it
                    elargie = false
                },
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                singleLine = true,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .testTag("PropositionsBandeSection.champ.${bande.cle}"),
                decorationBox = { inner ->
                    if (nom.isEmpty()) {
                        // The placeholder is drawn only while the field is empty; inner() is still
                        // called so the cursor and typed text appear.
                        Text(stringResource(R.string.bande_proposition_nom_exemple), color = Color.White.copy(alpha = 0.25f), fontSize = 15.sp)
                    }
                    inner()
                },
            )

            // Shown only after accepter reported failure, and hidden again by the next edit.
            if (elargie) {
                Text(stringResource(R.string.bande_proposition_echec), color = TogezerMint, fontSize = 12.sp)
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Discarding is disabled while this proposal's creation is pending, so it cannot
                // be removed in the middle of a request.
                TextButton(
                    onClick = { PropositionsBandeStore.ecarter(bande) },
                    enabled = !cleEnCours,
                    modifier = Modifier.testTag("PropositionsBandeSection.btn.ecarter.${bande.cle}"),
                ) {
                    Text(stringResource(R.string.bande_proposition_passer), fontSize = 13.sp)
                }
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = {
                        if (nom.isNotBlank() && !cleEnCours) {
                            // The handler repeats the enabled condition in case a click arrives
                            // before recomposition disables the button; trimming sends "  Team "
                            // as "Team", and a name of only spaces never gets here.
                            val nomFinal = nom.trim()
                            // The callback's argument is read only for nullness: non-null is
                            // treated as success, null as failure; EMOJI is the same constant
                            // shown on the card.
                            PropositionsBandeStore.accepter(bande, nomFinal, EMOJI) { succes ->
                                if (succes != null) {
                                    // Créée : vue liste → elle reste, avec le nom mémorisé ;
                                    // vue section → elle doit changer de vue.
                                    if (onCreee != null) onCreee() else erreur = nomFinal
                                } else {
                                    // On failure the form stays visible with the typed name kept,
                                    // so the user can retry directly.
                                    elargie = true
                                }
                            }
                        }
                    },
                    enabled = nom.isNotBlank() && !cleEnCours,
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(containerColor = TogezerGold),
                    modifier = Modifier.height(42.dp).testTag("PropositionsBandeSection.btn.creer.${bande.cle}"),
                ) {
                    // While the key is in enCours the label is replaced by an 18dp spinner inside
                    // the same 42dp-high button.
                    if (cleEnCours) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                    } else {
                        Text(stringResource(R.string.bande_proposition_creer), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
