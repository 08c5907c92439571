package fr.fendaro.togezer.data.trouvable

/**
 * La section « Peut-être sur Togezer » de la page Contacts.
 *
 * Cette section montre les contacts de l'app susceptibles d'être sur Togezer,
 * à partir de l'empreinte de leur nom.
 *
 * Tout ce qui décide ici est PUR : ce qui part vers l'index, le découpage en
 * lots, la lecture des règles, l'ordre d'affichage, le déplié.
 */
object PeutEtreSurTogezer {

    /** Repliée, la section ne montre que les cinq premiers. */
    const val PLAFOND_REPLIE = 5

    /**
     * Déployée, la section se contient : « Voir tout » n'est donc PAS la liste
     * complète, mais les dix premiers.
     */
    const val PLAFOND_DEPLOYE = 10

    /** Les entrées affichées selon que la section est dépliée ou non. */
    fun <T> visibles(entrees: List<T>, deplie: Boolean): List<T> =
        entrees.take(if (deplie) PLAFOND_DEPLOYE else PLAFOND_REPLIE)

    /**
     * Ce qui mérite un appel : l'empreinte du nom de chaque fiche pas encore
     * rapprochée, dédupliquée, dans l'ordre des fiches.
     */
    fun empreintesAEnvoyer(fiches: List<Fiche>): List<String> {
        // The LinkedHashSet drops duplicate hashes but keeps the order in which they first appear,
        // so two cards with the same name send one hash.
        val vues = LinkedHashSet<String>()
        for (fiche in fiches) {
            if (fiche.rapprochee) continue
            // Cards whose name yields no hash are skipped. Nothing can be looked up for them.
            val empreinte = Empreintes.empreinteNom(fiche.nom) ?: continue
            vues += empreinte
        }
        return vues.toList()
    }

    /** Taille par défaut d'un lot d'empreintes envoyé en un appel. */
    const val TAILLE_LOT = 1000

    fun lots(
        empreintes: List<String>,
        taille: Int = TAILLE_LOT,
    ): List<List<String>> {
        // chunked throws on a size of zero or less, so an empty list is returned instead. For
        // example, 2500 hashes with a size of 1000 give batches of 1000, 1000 and 500.
        if (taille <= 0) return emptyList()
        return empreintes.chunked(taille)
    }

    /**
     * Ce qu'un service rend peut être incohérent ou incomplet : une clé qui
     * n'est pas une empreinte, une règle qui n'existe pas — et la section ne se
     * construit que des règles qui restent.
     */
    fun lireRessemblances(entrees: List<Pair<String?, String?>>): Map<String, RegleRessemblance> {
        val regles = LinkedHashMap<String, RegleRessemblance>()
        for ((empreinte, nom) in entrees) {
            // Null keys, and keys that are not 64 lowercase hex characters, are dropped before any
            // rule is read.
            if (empreinte == null || !estEmpreinte(empreinte)) continue
            val regle = RegleRessemblance.depuis(nom) ?: continue
            // If the same hash appears twice, the later valid rule overwrites the earlier one.
            regles[empreinte] = regle
        }
        return regles
    }

    /** SHA-256 en hexadécimal minuscule : 64 caractères parmi 0-9 et a-f. */
    private fun estEmpreinte(valeur: String): Boolean =
        valeur.length == 64 && valeur.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Les fiches non rapprochées dont l'empreinte du nom a une règle de
     * ressemblance, classées par rang : nom complet d'abord, puis les fiches
     * avec e-mail, puis les autres (ordre des fiches conservé à rang égal).
     *
     * @return les indices des fiches retenues dans [fiches], au plus
     *   [PLAFOND_DEPLOYE].
     */
    fun section(
        fiches: List<Fiche>,
        regles: Map<String, RegleRessemblance>,
    ): List<Int> {
        // With no rules nothing can match, so the card names are not hashed at all.
        if (regles.isEmpty()) return emptyList()
        return fiches.indices
            .mapNotNull { i ->
                val fiche = fiches[i]
                if (fiche.rapprochee) return@mapNotNull null
                val empreinte = Empreintes.empreinteNom(fiche.nom) ?: return@mapNotNull null
                // Only cards whose name hash has a known rule are kept.
                val regle = regles[empreinte] ?: return@mapNotNull null
                // Rang d'affichage : le nom complet passe avant tout le reste.
                val rang = when {
                    // sortedBy is stable, so cards of equal rank keep their order from the list.
                    regle == RegleRessemblance.NOM_COMPLET -> 0
                    fiche.aEmail -> 1
                    else -> 2
                }
                // The index is returned rather than the card, so the caller maps back into its own
                // list.
                i to rang
            }
            .sortedBy { it.second }
            .take(PLAFOND_DEPLOYE)
            .map { it.first }
    }

    /** Ce que la page sait d'un contact de l'app : son nom affiché, s'il a un
     * e-mail, et si la page le rapproche déjà d'un contact Android. */
    data class Fiche(val nom: String, val aEmail: Boolean, val rapprochee: Boolean)
}
