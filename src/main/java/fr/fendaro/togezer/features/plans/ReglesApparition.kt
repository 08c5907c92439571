package fr.fendaro.togezer.features.plans

/**
 * Logique PURE du comportement d'apparition « Togezer » (pas de Compose, pas de Koin).
 *
 * Chaque signal porte un PRÉFIXE de type (« p: » proposition / « m: » message).
 */
object ReglesApparition {

    enum class Apparition {
        /** Visite pas encore vue. */
        VISITE_ACCUEIL,

        /** Contenu neuf depuis la dernière apparition montrée. */
        TGZ,

        /** Déjà vu et rien de neuf. */
        AUCUNE,
    }

    /** Vrai une fois l'arbitrage fait. */
    @Volatile
    var arbitrageFait: Boolean = false

    /**
     * Les propositions et les messages non lus, préfixés par leur type : « p:<id> » pour une
     * proposition, « m:<id> » pour un message.
     */
    fun signature(propositions: Collection<String>, messagesNonLus: Collection<String>): Set<String> =
        propositions.map { "p:$it" }.toSet() + messagesNonLus.map { "m:$it" }

    /** Vrai si [actuelle] contient un élément absent de [dejaMontree]. */
    fun aDuNouveau(actuelle: Set<String>, dejaMontree: Set<String>): Boolean =
        (actuelle - dejaMontree).isNotEmpty()

    /**
     * Décide le comportement de cette apparition.
     * @param visiteVue false = la visite n'a pas encore été vue.
     * @param actuelle signature courante (propositions + messages non lus).
     * @param dejaMontree signature du dernier Togezer montré.
     */
    fun choisir(visiteVue: Boolean, actuelle: Set<String>, dejaMontree: Set<String>): Apparition =
        when {
            // An unseen visit wins whatever the signatures contain.
            !visiteVue -> Apparition.VISITE_ACCUEIL
            // Only additions count. Removed items alone give AUCUNE, and an empty actuelle always
            // does. The prefixes keep a proposition and a message with the same id distinct.
            aDuNouveau(actuelle, dejaMontree) -> Apparition.TGZ
            else -> Apparition.AUCUNE
        }
}
