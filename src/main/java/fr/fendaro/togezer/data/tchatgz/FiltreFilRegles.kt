package fr.fendaro.togezer.data.tchatgz

import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

// Regles pures du filtrage du fil
object FiltreFilRegles {
    // Suivre une conversation ; l'ancre neutre retombe sur le filtre par defaut
    fun suivre(contexte: MessageContext): FiltreFil =
        if (contexte is MessageContext.None) FiltreFil.defaut else FiltreFil.Conversation(contexte)

    // Filtre par categorie : quitte une conversation suivie
    fun parCategorie(categorie: CategorieFil): FiltreFil = FiltreFil.Categorie(categorie)

    // Sortir revient au filtre neutre (= Tous)
    fun sortir(): FiltreFil = FiltreFil.defaut

    // Cible effective du compositeur. Une categorie ne cible rien.
    fun destinataire(filtre: FiltreFil): MessageContext? = when (filtre) {
        is FiltreFil.Conversation -> filtre.contexte.takeIf { it !is MessageContext.None }
        is FiltreFil.Categorie -> null
    }

    // Le bandeau s'affiche des que le compositeur cible une conversation
    fun bandeauVisible(filtre: FiltreFil): Boolean = destinataire(filtre) != null

    // Categorie du fil a laquelle appartient un contexte
    fun categorieDe(contexte: MessageContext): CategorieFil = when (contexte) {
        is MessageContext.Band, is MessageContext.Group -> CategorieFil.BANDES
        is MessageContext.Event -> CategorieFil.EVENTS
        is MessageContext.Dm -> CategorieFil.POTES
        // None falls under TOUS, so such messages only show when the category filter is Tous.
        MessageContext.None -> CategorieFil.TOUS
    }

    fun retient(message: TchatGZMessage, filtre: FiltreFil, moi: String?): Boolean =
        when (filtre) {
            is FiltreFil.Conversation ->
                // compare, par cle unique, la conversation vue par moi a la conversation suivie
                DestinationsTransfert.conversationVuePar(message, moi).uniqueKey == filtre.contexte.uniqueKey
            is FiltreFil.Categorie ->
                filtre.categorie == CategorieFil.TOUS || categorieDe(message.contextRef) == filtre.categorie
        }

    /**
     * Keeps input order; an empty list gives an empty list.
     */
    fun appliquer(messages: List<TchatGZMessage>, filtre: FiltreFil, moi: String?): List<TchatGZMessage> =
        messages.filter { retient(it, filtre, moi) }
}
