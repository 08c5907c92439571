package fr.fendaro.togezer.data.bandes

import androidx.annotation.StringRes
import fr.fendaro.togezer.R
import java.util.Locale

// L'état d'une bande tel que le lien le dit.
enum class EtatLienBande(
    /** Le texte expliquant l'état ; null pour un lien vivant. */
    @StringRes val motif: Int?
) {
    /**
     * Only VIVANT has no motif, so a non-null motif means the link is not alive.
     */
    VIVANT(null),
    REVOQUE(R.string.bande_lien_motif_revoque),
    EXPIRE(R.string.bande_lien_motif_expire),
    PLAFOND(R.string.bande_lien_motif_plafond),
    INACTIVE(R.string.bande_lien_motif_inactive),
    // Raison absente ou non reconnue.
    INCONNU(R.string.bande_lien_motif_inconnu);

    val vivant: Boolean get() = this == VIVANT

    /**
     * depuis ignores the reason when the link is alive: depuis(true, "expire") gives VIVANT.
     * Locale.ROOT keeps the lowercasing the same on every device locale, so " Expire " gives
     * EXPIRE.
     */
    companion object {
        /** VIVANT si le lien est vivant, sinon l'état déduit de la raison. */
        fun depuis(vivant: Boolean, raison: String?): EtatLienBande =
            if (vivant) VIVANT else depuisRaison(raison)

        /**
         * Déduit l'état de la raison donnée par le serveur, sans tenir compte des
         * espaces autour ni de la casse ; toute autre valeur tombe sur INCONNU.
         */
        fun depuisRaison(raison: String?): EtatLienBande =
            when (raison?.trim()?.lowercase(Locale.ROOT)) {
                "expire" -> EXPIRE
                "revoque" -> REVOQUE
                "plafond" -> PLAFOND
                "inactive" -> INACTIVE
                else -> INCONNU
            }
    }
}
