package fr.fendaro.togezer.features.invite

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

@Composable
private fun BoutonFermer(
    onFermer: (List<ResultatInvitation>) -> Unit,
    modele: SelecteurDestinatairesModele,
    onAnnuler: () -> Unit
) {
    // Keyed on all three arguments so the click handler never holds a stale model or callbacks
    // after recomposition.
    val fermerClick = remember(onFermer, modele, onAnnuler) {
        { fermer(onFermer, modele, onAnnuler) }
    }
    IconButton(
        onClick = fermerClick,
        modifier = Modifier.testTag("SelecteurDestinataires.btn.fermer"),
    ) { IconeFermer() }
}

@Composable
private fun BasEcran(
    modele: SelecteurDestinatairesModele,
    onEnvoi: (List<Destinataire>) -> Unit,
) {
    // La barre d'envoi ne s'affiche pas sur la phase Résultats
    if (modele.phase != SelecteurDestinatairesModele.Phase.Resultats) {
        BarreEnvoi(modele, onEnvoi)
    }
}

@Composable
private fun ContenuSelecteur(
    modele: SelecteurDestinatairesModele,
    onFermer: (List<ResultatInvitation>) -> Unit,
    onAnnuler: () -> Unit,
    message: String?,
    invitation: ContexteInvitation,
    estTrouvable: Boolean,
    context: Context,
    masques: State<Set<String>>,
    trouvableVisible: MutableState<Boolean>,
    destinataire: MutableState<Destinataire>,
    compteur: MutableIntState,
    saisie: MutableState<SelecteurDestinatairesModele.SaisieDirecte>,
    padding: PaddingValues,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(BackgroundDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // On the results phase the search bar, message and sections are replaced entirely by
        // ResultatsVue. BasEcran likewise hides the send bar in this phase.
        if (modele.phase == SelecteurDestinatairesModele.Phase.Resultats) {
            // Vue résultats
            val fermerCallback = remember(onFermer, modele, onAnnuler) {
                { fermer(onFermer, modele, onAnnuler) }
            }
            ResultatsVue(modele, fermerCallback)
        } else {
            // Vue sélection classique
            BarreRecherche(modele)
            // A null message shows no line at all. An empty string still takes its padding.
            if (message != null) {
                Text(
                    text = message,
                    color = OnSurfaceMuted,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp)
                        .padding(top = 8.dp),
                )
            }
            // The band row only exists for an event invitation and when the user is findable. Any
            // other invitation context skips it.
            if (invitation is ContexteInvitation.Evenement && estTrouvable) {
                RangeeBandes(modele)
            }
            // The lambda is remembered only on modele, context, invitation and masques.
            // estTrouvable, trouvableVisible, destinataire, compteur and saisie are captured too,
            // so a change to one of these alone does not rebuild the list content until a key
            // changes.
            val lazyListContent: LazyListScope.() -> Unit = remember(
                modele, context, invitation, masques
            ) {
                {
                    // En-tête section Togezer (avec action seulement si trouvable).
                    item(key = "entete.togezer") {
                            val titre = stringResource(R.string.selecteur_togezer_titre)
                            val detail = stringResource(R.string.selecteur_togezer_detail)
                            val sousMentionManquant = stringResource(R.string.selecteur_togezer_manque)
                            // The header action is shown only when the user is findable. When it
                            // is null, EnteteSection gets no action text, and the callback is
                            // still passed in.
                            val action = if (estTrouvable)
                                stringResource(R.string.selecteur_togezer_es_tu_trouvable) else null
                            // This remember has no key, so the first trouvableVisible captured is
                            // kept for as long as this header item stays in composition.
                            val actionCallback = remember {
                                { definirTrouvable(trouvableVisible, true) }
                            }
                            EnteteSection(
                                icone = Icons.Default.Verified,
                                couleur = TogezerMint,
                                titre = titre,
                                detail = detail,
                                nombre = modele.sectionTogezer.size,
                                mentionManquant = sousMentionManquant,
                                action = action,
                                onAction = actionCallback,
                            )
                        }

                        sectionTogezer(
                            modele = modele,
                            onSelect = { c ->
                                selectionnerDestinataire(destinataire, c)
                            },
                            onIncrementer = { compteur.intValue = compteur.intValue + 1 },
                            onOuvrirReglages = {
                                // Ouvre la fiche de l'application dans les réglages système
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null),
                                )
                                context.startActivity(intent)
                            },
                        )

                        // Section Peut-être.
                        if (modele.sectionPeutEtre.isNotEmpty()) {
                            // Stable keys let the LazyColumn keep each header's state and position
                            // when sections appear or change size. The "Peut-être" header and its
                            // rows are only emitted when that section has entries.
                            item(key = "entete.peutEtre") {
                                EntetePeutEtre(
                                    modele = modele,
                                )
                            }
                            sectionPeutEtre(
                                modele = modele,
                                onSelect = { c ->
                                    selectionnerPeutEtre(destinataire, c)
                                },
                            )
                        }

                        // Section À un togezer près.
                        item(key = "entete.inviter") {
                            EnteteAInviter(
                                invitation = invitation,
                                modele = modele,
                            )
                        }
                        sectionAInviter(
                            modele = modele,
                            onSelect = { c ->
                                selectionnerAInviter(destinataire, c)
                            },
                            onSaisieDirecte = { s ->
                                saisieAInviter(saisie, s)
                            },
                        )

                    // masquesValeur is read when the lambda runs, not when it is remembered, so
                    // the masked row follows the current set each time the list content is
                    // rebuilt. It is absent while the set is empty.
                    if (masques.value.isNotEmpty()) {
                        item(key = "masques") { ItemMasques(context, masques, compteur) }
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = lazyListContent,
            )
        }
    }
}
