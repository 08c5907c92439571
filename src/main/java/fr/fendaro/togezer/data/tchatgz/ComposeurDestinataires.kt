package fr.fendaro.togezer.data.tchatgz

/**
 * Choisit la cible du composeur selon les destinataires retenus.
 */
object ComposeurDestinataires {
    /** Ignore les uids vides, l'utilisateur lui-même et les doublons. */
    fun cible(uidsChoisis: List<String>, moi: String?): CibleComposeur {
        // Filtering runs before distinct, so blank uids and the user's own uid never count toward
        // the size. For example, ["a", "", "a", moi] becomes ["a"], which gives a direct message
        // and not a group.
        val uids = uidsChoisis.filter { it.isNotBlank() && it != moi }.distinct()
        return when {
            uids.isEmpty() -> CibleComposeur.Aucune
            uids.size == 1 -> CibleComposeur.MessageDirect(uids.first())  // un seul ami = message direct
            else -> CibleComposeur.Groupe(uids)
        }
    }

    /** Vrai si la sélection forme un groupe. */
    fun demandeUnGroupe(uidsChoisis: List<String>, moi: String?): Boolean =
        cible(uidsChoisis, moi) is CibleComposeur.Groupe

    /** Les fonctions avancées ne sont offertes qu'à un groupe. */
    fun fonctionsAvancees(uidsChoisis: List<String>, moi: String?): Boolean =
        demandeUnGroupe(uidsChoisis, moi)
}
