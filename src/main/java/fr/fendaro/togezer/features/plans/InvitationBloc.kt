package fr.fendaro.togezer.features.plans

/**
 * Configuration du CTA "inviter" d'un bloc : action, états [bloquee], [preparation],
 * [echec] et message de bandeau optionnel [bandeAConvier].
 */
data class InvitationBloc(
    val onInviter: () -> Unit,
    val bloquee: Boolean = false,
    val preparation: Boolean = false,
    val echec: Boolean = false,
    val bandeAConvier: String? = null
)
