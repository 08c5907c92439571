package fr.fendaro.togezer.data.potes

/**
 * Décompte des réponses d'une invitation.
 *
 * Deux sources, un même compteur :
 * - [desRsvp] construit depuis une liste de rsvp bruts ;
 * - [depuis] lit un agrégat déjà calculé (clés `oui`, `peutEtre`, `refus`, `enAttente`).
 */
data class DecompteReponses(
    val oui: Int = 0,
    val peutEtre: Int = 0,
    val refus: Int = 0,
    val enAttente: Int = 0,
) {
    /**
     * The sum of the four counters; it overflows silently past Int.MAX_VALUE.
     */
    val total: Int get() = oui + peutEtre + refus + enAttente

    fun pour(categorie: CategorieReponse): Int = when (categorie) {
        CategorieReponse.OUI -> oui
        CategorieReponse.PEUT_ETRE -> peutEtre
        CategorieReponse.REFUS -> refus
        CategorieReponse.EN_ATTENTE -> enAttente
    }

    /** Seules les catégories non vides, dans l'ordre des entrées de [CategorieReponse]. */
    fun visibles(): List<Pair<CategorieReponse, Int>> =
        CategorieReponse.entries.map { it to pour(it) }.filter { it.second > 0 }

    /**
     * True when every counter is 0; negative counters from the aggregate also count as not
     * visible.
     */
    val vide: Boolean get() = visibles().isEmpty()

    /** Phrase compacte : « 3 Oui · 1 En attente » ; chaîne vide si tout est 0. */
    fun phrase(libelle: (CategorieReponse, Int) -> String): String =
        visibles().joinToString(SEPARATEUR) { (categorie, n) -> libelle(categorie, n) }

    companion object {
        /** Séparateur de la phrase en ligne. */
        const val SEPARATEUR = " · "

        /**
         * Catégorie d'un rsvp brut, sans tenir compte des espaces ni de la casse :
         * "yes" → oui, "maybe" → peut-être, "no" → refus ; tout autre / null → en attente.
         */
        fun categorie(rsvp: String?): CategorieReponse = when (rsvp?.trim()?.lowercase()) {
            "yes" -> CategorieReponse.OUI
            "maybe" -> CategorieReponse.PEUT_ETRE
            "no" -> CategorieReponse.REFUS
            else -> CategorieReponse.EN_ATTENTE
        }

        /** Compte chaque rsvp de la liste dans sa catégorie. */
        fun desRsvp(rsvp: List<String>): DecompteReponses {
            // A single pass: each rsvp lands in exactly one category, so total equals rsvp.size.
            // Example: ["yes", " YES ", "bof"] gives oui = 2, enAttente = 1.
            var oui = 0; var peutEtre = 0; var refus = 0; var enAttente = 0
            rsvp.forEach {
                when (categorie(it)) {
                    CategorieReponse.OUI -> oui++
                    CategorieReponse.PEUT_ETRE -> peutEtre++
                    CategorieReponse.REFUS -> refus++
                    CategorieReponse.EN_ATTENTE -> enAttente++
                }
            }
            return DecompteReponses(oui, peutEtre, refus, enAttente)
        }

        /**
         * Any Number type is accepted (Long, Double…); a Double is truncated by toInt, so 2.9
         * gives 2. A missing value, null or a string gives 0.
         */
        private fun Map<String, Any?>.entier(cle: String): Int = (this[cle] as? Number)?.toInt() ?: 0

        /** L'agrégat, s'il est présent ; null sinon. Une clé absente ou non numérique vaut 0. */
        fun depuis(champs: Map<String, Any?>?): DecompteReponses? {
            // A null map means no aggregate: null is returned, not an all-zero count.
            if (champs == null) return null
            return DecompteReponses(
                oui = champs.entier("oui"),
                peutEtre = champs.entier("peutEtre"),
                refus = champs.entier("refus"),
                enAttente = champs.entier("enAttente"),
            )
        }
    }
}
