package fr.fendaro.togezer.features.potes

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.user.ProfilsPublics

/** Noms connus des membres (profils publics déjà lus), dans l'ordre des uid. */
val BandeUI.memberNames: List<String> get() = memberUIDs.mapNotNull { ProfilsPublics.nomEnCache(it) }

// Libellés et actions des entrées de BandeDropdownMenuContent : chaque action ferme le menu
// puis renseigne l'état que l'écran hôte observe.

@Composable private fun Libelle(@StringRes id: Int) = Text(stringResource(id))

@Composable internal fun inviteLabel() = Libelle(R.string.bande_menu_inviter)
@Composable internal fun lienLabel() = Libelle(R.string.potes_alliances_title)
@Composable internal fun evenementExpressLabel() = Libelle(R.string.bande_menu_apporter_evenement)
@Composable internal fun grapheSocialLabel() = Libelle(R.string.potes_graphe_title)
@Composable internal fun activiteContent(bande: BandeUI) = Libelle(R.string.potes_activity_title)
@Composable internal fun voicemailLabel() = Libelle(R.string.potes_voicemail_title)
@Composable internal fun salonLabel() = Libelle(R.string.salon_ouvrir)
@Composable internal fun brainLabel() = Libelle(R.string.delib_mode_brainstorm)
@Composable internal fun balanceLabel() = Libelle(R.string.potes_fil_balance_title)
@Composable internal fun availabilityLabel() = Libelle(R.string.availability_title)
@Composable internal fun lexiqueLabel() = Libelle(R.string.lexique_fiche_title)
@Composable internal fun rotationLabel() = Libelle(R.string.rotation_title)
@Composable internal fun funPollLabel() = Libelle(R.string.funpoll_title)
@Composable internal fun perfectPlanLabel() = Libelle(R.string.perfectplan_title)
@Composable internal fun affinityLabel() = Libelle(R.string.potes_086_affinity_title)
@Composable internal fun personalityFullLabel() = Libelle(R.string.personality_full_title)
@Composable internal fun predictiveLabel() = Libelle(R.string.predictive_title)
@Composable internal fun bandWeatherLabel() = Libelle(R.string.bandweather_title)
@Composable internal fun payLabel() = Libelle(R.string.potes_085_pay_title)

private fun fermer(menu: MutableState<String?>) { menu.value = null }

internal fun inviteToBandClick(on: (BandeUI) -> Unit, bande: BandeUI, menu: MutableState<String?>) { fermer(menu); on(bande) }
internal fun evenementExpressClick(on: (BandeUI) -> Unit, bande: BandeUI, menu: MutableState<String?>) { fermer(menu); on(bande) }
internal fun grapheSocialClick(on: (BandeUI) -> Unit, bande: BandeUI, menu: MutableState<String?>) { fermer(menu); on(bande) }
internal fun lienClick(bande: BandeUI, menu: MutableState<String?>, lienDeBandeId: MutableState<String?>) { fermer(menu); lienDeBandeId.value = bande.id }
internal fun activiteClick(bande: BandeUI, menu: MutableState<String?>, activite: MutableState<BandeUI?>) { fermer(menu); activite.value = bande }

internal fun voicemailClick(menu: MutableState<String?>, show: MutableState<Boolean>) { fermer(menu); show.value = true }
internal fun salonClick(menu: MutableState<String?>, show: MutableState<Boolean>) { fermer(menu); show.value = true }
internal fun brainClick(menu: MutableState<String?>, show: MutableState<Boolean>) { fermer(menu); show.value = true }
internal fun balanceClick(menu: MutableState<String?>, show: MutableState<Boolean>) { fermer(menu); show.value = true }
internal fun payClick(menu: MutableState<String?>, show: MutableState<Boolean>) { fermer(menu); show.value = true }

private fun ouvrirPour(bande: BandeUI, id: MutableState<String?>, nom: MutableState<String>?, menu: MutableState<String?>, show: MutableState<Boolean>) {
    id.value = bande.id
    nom?.value = bande.name
    fermer(menu)
    show.value = true
}

internal fun availabilityClick(bande: BandeUI, id: MutableState<String?>, nom: MutableState<String>, menu: MutableState<String?>, show: MutableState<Boolean>) = ouvrirPour(bande, id, nom, menu, show)
internal fun lexiqueClick(bande: BandeUI, id: MutableState<String?>, nom: MutableState<String>, menu: MutableState<String?>, show: MutableState<Boolean>) = ouvrirPour(bande, id, nom, menu, show)
internal fun funPollClick(bande: BandeUI, id: MutableState<String?>, nom: MutableState<String>, menu: MutableState<String?>, show: MutableState<Boolean>) = ouvrirPour(bande, id, nom, menu, show)
internal fun rotationClick(bande: BandeUI, id: MutableState<String?>, nom: MutableState<String>, membres: MutableState<List<String>>, menu: MutableState<String?>, show: MutableState<Boolean>) {
    membres.value = bande.memberNames
    ouvrirPour(bande, id, nom, menu, show)
}
internal fun perfectPlanClick(bande: BandeUI, id: MutableState<String?>, nom: MutableState<String>, membres: MutableState<List<String>>, menu: MutableState<String?>, show: MutableState<Boolean>) {
    membres.value = bande.memberNames
    ouvrirPour(bande, id, nom, menu, show)
}
internal fun affinityClick(bande: BandeUI, id: MutableState<String?>, menu: MutableState<String?>, show: MutableState<Boolean>) = ouvrirPour(bande, id, null, menu, show)
internal fun personalityFullClick(bande: BandeUI, id: MutableState<String?>, menu: MutableState<String?>, show: MutableState<Boolean>) = ouvrirPour(bande, id, null, menu, show)
internal fun predictiveClick(bande: BandeUI, id: MutableState<String?>, menu: MutableState<String?>, show: MutableState<Boolean>) = ouvrirPour(bande, id, null, menu, show)
internal fun bandWeatherClick(bande: BandeUI, id: MutableState<String?>, menu: MutableState<String?>, show: MutableState<Boolean>) = ouvrirPour(bande, id, null, menu, show)
