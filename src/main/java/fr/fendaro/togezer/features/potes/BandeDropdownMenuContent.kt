package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService

/**
 * Menu entries for one band row. Every click handler also receives bandMenuOpenFor, which tracks
 * the band whose menu is open, and each entry only flips the state holders it is given, so the
 * sheets themselves live with the caller.
 */
@Suppress("MatchingDeclarationName")
@Composable
internal fun ColumnScope.BandeDropdownMenuContent(
    bande: BandeUI,
    onInviteToBand: (BandeUI) -> Unit,
    onEvenementExpress: (BandeUI) -> Unit,
    onGrapheSocial: (BandeUI) -> Unit,
    bandMenuOpenFor: MutableState<String?>,
    lienDeBandeId: MutableState<String?>,
    activiteBande: MutableState<BandeUI?>,
    showVoicemail: MutableState<Boolean>,
    showSalon: MutableState<Boolean>,
    showBrain: MutableState<Boolean>,
    showBalance: MutableState<Boolean>,
    availabilityBandId: MutableState<String?>,
    availabilityBandName: MutableState<String>,
    showAvailability: MutableState<Boolean>,
    showLexique: MutableState<Boolean>,
    rotationMembers: MutableState<List<String>>,
    showRotation: MutableState<Boolean>,
    showFunPoll: MutableState<Boolean>,
    perfectPlanMembers: MutableState<List<String>>,
    showPerfectPlan: MutableState<Boolean>,
    showAffinity: MutableState<Boolean>,
    showPersonalityFull: MutableState<Boolean>,
    showPredictive: MutableState<Boolean>,
    showBandWeather: MutableState<Boolean>,
    showPay: MutableState<Boolean>,
) {
    // Invitation, lien et Événement express uniquement pour une band active.
    // L'entrée "Activité" est masquée sur une band dissoute ; le graphe
    // social reste toujours accessible.
    if (bande.actif) {
        DropdownMenuItem(
            text = { inviteLabel() },
            onClick = { inviteToBandClick(onInviteToBand, bande, bandMenuOpenFor) },
        )
        // The test tags embed bande.id so UI tests can target the menu entry of a specific band
        // when several rows are on screen.
        DropdownMenuItem(
            text = { lienLabel() },
            onClick = { lienClick(bande, bandMenuOpenFor, lienDeBandeId) },
            modifier = Modifier.testTag("BandesContent.menu.lien.${bande.id}"),
        )
        DropdownMenuItem(
            text = { evenementExpressLabel() },
            onClick = { evenementExpressClick(onEvenementExpress, bande, bandMenuOpenFor) },
            modifier = Modifier.testTag("BandesContent.menu.evenementExpress.${bande.id}"),
        )
    }
    DropdownMenuItem(
        text = { grapheSocialLabel() },
        onClick = { grapheSocialClick(onGrapheSocial, bande, bandMenuOpenFor) },
        modifier = Modifier.testTag("BandesContent.menu.grapheSocial.${bande.id}"),
    )
    // This checks dissolution separately from bande.actif, so a band that is inactive but not
    // dissolved still shows "Activité" while invite, link and express event stay hidden.
    if (bande.dissolution == null) {
        DropdownMenuItem(
            text = { activiteContent(bande) },
            onClick = { activiteClick(bande, bandMenuOpenFor, activiteBande) },
            modifier = Modifier.testTag("BandesContent.menu.activite.${bande.id}"),
        )
    }
    // Feature flags are read from a fresh FeatureFlagsService built on every recomposition of this
    // menu, so a flag changed at runtime shows or hides its entry the next time the menu
    // recomposes.
    val flagCtx = LocalContext.current
    val flags = FeatureFlagsService(flagCtx)
    if (flags.isEnabled(FeatureFlag.BAND_VOICEMAIL)) {
        DropdownMenuItem(
            text = { voicemailLabel() },
            onClick = { voicemailClick(bandMenuOpenFor, showVoicemail) },
        )
    }
    if (flags.isEnabled(FeatureFlag.VIRTUAL_SALON)) {
        DropdownMenuItem(
            text = { salonLabel() },
            onClick = { salonClick(bandMenuOpenFor, showSalon) },
        )
    }
    if (flags.isEnabled(FeatureFlag.SOCIAL_BRAIN)) {
        DropdownMenuItem(
            text = { brainLabel() },
            onClick = { brainClick(bandMenuOpenFor, showBrain) },
        )
    }
    if (flags.isEnabled(FeatureFlag.FRIEND_BALANCE)) {
        DropdownMenuItem(
            text = { balanceLabel() },
            onClick = { balanceClick(bandMenuOpenFor, showBalance) },
        )
    }
    // These band tools are not behind a flag or the active check, so they appear even for a
    // dissolved band; each click writes the band id (and usually its name) into the shared
    // availability state before opening its sheet.
    DropdownMenuItem(
        text = { availabilityLabel() },
        onClick = {
            availabilityClick(bande, availabilityBandId, availabilityBandName, bandMenuOpenFor, showAvailability)
        },
    )
    DropdownMenuItem(
        text = { lexiqueLabel() },
        onClick = {
            lexiqueClick(bande, availabilityBandId, availabilityBandName, bandMenuOpenFor, showLexique)
        },
    )
    // Rotation and perfect plan also fill their own member list state from this band before the
    // sheet opens.
    DropdownMenuItem(
        text = { rotationLabel() },
        onClick = {
            rotationClick(bande, availabilityBandId, availabilityBandName, rotationMembers, bandMenuOpenFor, showRotation)
        },
    )
    DropdownMenuItem(
        text = { funPollLabel() },
        onClick = {
            funPollClick(bande, availabilityBandId, availabilityBandName, bandMenuOpenFor, showFunPoll)
        },
    )
    DropdownMenuItem(
        text = { perfectPlanLabel() },
        onClick = {
            perfectPlanClick(bande, availabilityBandId, availabilityBandName, perfectPlanMembers, bandMenuOpenFor, showPerfectPlan)
        },
    )
    // Affinity, personality, predictive and weather receive only the band id holder, not the name;
    // availabilityBandName keeps whatever an earlier entry last wrote.
    DropdownMenuItem(
        text = { affinityLabel() },
        onClick = {
            affinityClick(bande, availabilityBandId, bandMenuOpenFor, showAffinity)
        },
    )
    DropdownMenuItem(
        text = { personalityFullLabel() },
        onClick = {
            personalityFullClick(bande, availabilityBandId, bandMenuOpenFor, showPersonalityFull)
        },
    )
    DropdownMenuItem(
        text = { predictiveLabel() },
        onClick = {
            predictiveClick(bande, availabilityBandId, bandMenuOpenFor, showPredictive)
        },
    )
    DropdownMenuItem(
        text = { bandWeatherLabel() },
        onClick = {
            bandWeatherClick(bande, availabilityBandId, bandMenuOpenFor, showBandWeather)
        },
    )
    // TogezerPay
    if (flags.isEnabled(FeatureFlag.TOGEZER_PAY)) {
        // Pay and the four flagged entries above receive only the menu state and their visibility
        // flag, not the band.
        DropdownMenuItem(
            text = { payLabel() },
            onClick = { payClick(bandMenuOpenFor, showPay) },
        )
    }
}
