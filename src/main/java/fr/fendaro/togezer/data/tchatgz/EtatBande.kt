package fr.fendaro.togezer.data.tchatgz

// Etat d'une bande : nom, activite et dissolution.
//
// actif = champ BOOLEEN "actif" des donnees. null/absent => actif true :
// seul un false explicite rend la bande inactive.
data class EtatBande(
    val id: String,
    val nom: String,
    val actif: Boolean = true,
    val enDissolution: Boolean = false,
) {
    /**
     * Both rights follow actif only; enDissolution does not block writing or creating.
     */
    val peutEcrire: Boolean get() = actif
    val peutCreer: Boolean get() = actif

    // Libelle affiche :
    // - normal    : nom exact
    // - inactif   : "nom (suffixeInactive)"
    // - dissoute  : "nom (suffixeDissolution)", si un suffixe de dissolution est fourni
    // La dissolution MASQUE l'inactivite si les deux sont vraies.
    fun nomAffiche(suffixeInactive: String, suffixeDissolution: String? = null): String =
        if (enDissolution && suffixeDissolution != null) "$nom ($suffixeDissolution)"
        else if (actif) nom else "$nom ($suffixeInactive)"

    companion object {
        fun depuis(id: String, data: Map<String, Any?>?): EtatBande {
            // A missing, non-string or blank name becomes an empty nom.
            val donnees = (data?.get("name") as? String)?.ifBlank { null } ?: ""
            // A non-boolean value such as the string "false" also yields true, since only Boolean
            // false fails the comparison.
            val actif = (data?.get("actif") as? Boolean) != false  // absent ou != false => true
            // enDissolution is never read from the data here and stays false.
            return EtatBande(id = id, nom = donnees, actif = actif)
        }
    }
}
