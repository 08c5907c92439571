package fr.fendaro.togezer.data.events

/**
 * Résolution du lieu avant que l'organisateur ne le fixe.
 *
 * Tant qu'aucun lieu n'est retenu, le nom du lieu vaut [MARQUEUR] (une clé, pas
 * un nom à afficher) ou l'un des libellés génériques. [estPose] dit si un lieu a
 * été saisi, [libelle] remplace le générique par un libellé localisé, et
 * [estProvisoire] signale un lieu vide ou générique.
 */
object LieuPlan {

    /** Libellé français du lieu provisoire. */
    const val LIBELLE_FR = "Lieu à définir"

    /** Libellé anglais du lieu provisoire. */
    const val LIBELLE_EN = "Location to be defined"

    /** Clé du lieu provisoire, sans accent. */
    const val MARQUEUR = "tgz.lieu.a_definir"

    /** Ce que l'on écrit quand l'organisateur n'a pas fixé le lieu, selon la langue. */
    fun poser(isEN: Boolean): String = if (isEN) LIBELLE_EN else LIBELLE_FR

    /** Un lieu a-t-il été saisi, quelle que soit sa formulation ? */
    fun estPose(nom: String): Boolean = nom.isNotBlank()

    /**
     * Le nom, une fois rogné, est-il le marqueur ou l'un des libellés génériques
     * (français ou anglais) ?
     */
    fun estGenerique(nom: String): Boolean {
        // Trimming first means " Lieu à définir " still counts as generic, so padding never makes
        // a placeholder pass for a real place.
        val cle = nom.trim()
        return cle == MARQUEUR || cle == LIBELLE_FR || cle == LIBELLE_EN
    }

    /** Le lieu est provisoire s'il est vide ou générique. */
    fun estProvisoire(nom: String): Boolean = nom.isBlank() || estGenerique(nom)

    /**
     * Ce qu'il faut AFFICHER pour un lieu donné : le libellé localisé pour un lieu
     * vide ou générique, sinon le nom rogné.
     */
    fun libelle(nom: String, isEN: Boolean): String {
        // The trimmed name is both tested and returned, so a real place is shown without its
        // surrounding spaces.
        val nettoye = nom.trim()
        // An empty or generic name is replaced by the label in the requested language, so a French
        // placeholder read in English shows "Location to be defined".
        if (nettoye.isEmpty() || estGenerique(nettoye)) return poser(isEN)
        return nettoye
    }
}
