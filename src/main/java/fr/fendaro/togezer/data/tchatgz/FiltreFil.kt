package fr.fendaro.togezer.data.tchatgz

import fr.fendaro.togezer.model.tchatgz.MessageContext

// Filtre du fil : soit une categorie (Tous = etat neutre), soit une conversation suivie.
sealed class FiltreFil {
    data class Categorie(val categorie: CategorieFil) : FiltreFil()
    data class Conversation(val contexte: MessageContext) : FiltreFil()

    companion object {
        /**
         * Shared instance used by suivre and sortir, so both land on the same neutral state as
         * Tous.
         */
        val defaut: FiltreFil = Categorie(CategorieFil.TOUS)  // l'état neutre du fil
    }
}
