package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Menu entries for one band row. Every click handler also receives bandMenuOpenFor, which tracks
 * the band whose menu is open, and each entry only flips the state holders it is given, so the
 * sheets themselves live with the caller.
 *
 * L'autre nom du menu d'une ligne de bande : BandesItemContent.BandMenuContent en porte les entrées et leurs
 * conditions (bande active pour inviter, le lien et l'événement express ; pas de dissolution pour « Activité » ;
 * les outils à drapeau selon leur drapeau), avec le tag NFC, le mode DJ, le hub et les souvenirs.
 */
@Suppress("MatchingDeclarationName")
@Composable
private fun ColumnScope.BandeDropdownMenuContent(
    bande: BandeUI,
    onInviteToBand: (BandeUI) -> Unit,
    onEvenementExpress: (BandeUI) -> Unit,
    onGrapheSocial: (BandeUI) -> Unit,
    bandMenuOpenFor: MutableState<String?>,
    lienDeBandeId: MutableState<String?>,
    activiteBande: MutableState<String?>,
    showVoicemail: MutableState<Boolean>,
    showSalon: MutableState<Boolean>,
    showBrain: MutableState<Boolean>,
    showBalance: MutableState<Boolean>,
    availabilityBandId: MutableState<String?>,
    availabilityBandName: MutableState<String?>,
    showAvailability: MutableState<Boolean>,
    showLexique: MutableState<Boolean>,
    rotationMembers: MutableState<List<String>?>,
    showRotation: MutableState<Boolean>,
    showFunPoll: MutableState<Boolean>,
    perfectPlanMembers: MutableState<List<String>?>,
    showPerfectPlan: MutableState<Boolean>,
    showAffinity: MutableState<Boolean>,
    showPersonalityFull: MutableState<Boolean>,
    showPredictive: MutableState<Boolean>,
    showBandWeather: MutableState<Boolean>,
    showPay: MutableState<Boolean>,
    showNfcTag: MutableState<Boolean>,
    showDjMode: MutableState<Boolean>,
    showBandHub: MutableState<Boolean>,
    showSouvenirs: MutableState<Boolean>,
) = BandMenuContent(
    bande, onInviteToBand, onEvenementExpress, onGrapheSocial, bandMenuOpenFor, lienDeBandeId, activiteBande,
    showVoicemail, showSalon, showBrain, showBalance, availabilityBandId, availabilityBandName, showAvailability,
    showLexique, rotationMembers, showRotation, showFunPoll, perfectPlanMembers, showPerfectPlan, showAffinity,
    showPersonalityFull, showPredictive, showBandWeather, showPay, showNfcTag, showDjMode, showBandHub, showSouvenirs,
)(this)
