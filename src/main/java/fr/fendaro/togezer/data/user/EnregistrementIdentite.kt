package fr.fendaro.togezer.data.user

/**
 * Résultat de l'enregistrement d'identité.
 *
 * - [identiteOk] : identité écrite avec succès.
 * - [refusTelephone] : non-null si l'écriture du téléphone a été refusée.
 *   null = téléphone accepté.
 */
data class EnregistrementIdentite(
    val identiteOk: Boolean,
    val refusTelephone: Throwable? = null
) {
    /**
     * Overall success requires both parts, so an accepted identity with a refused phone still
     * counts as not ok.
     */
    val ok: Boolean get() = identiteOk && refusTelephone == null
}
