package fr.fendaro.togezer.data.tchatgz

import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

// Regles pures des destinations de transfert
object DestinationsTransfert {
    // Re-evalue la cible a la VUE de chaque correspondant : l'ancre d'un DM recu
    // est re-basculee sur l'auteur. Les autres ancres sont gardees telles quelles.
    fun conversationVuePar(message: TchatGZMessage, moi: String?): MessageContext {
        val c = message.contextRef
        if (c is MessageContext.Dm) {
            // si l'auteur EST moi, garde l'ancre : moi→moi n'a pas de sens
            val auteur = message.authorUID
            // A received DM is re-keyed on its author, so messages from one correspondent collapse
            // into one conversation; a null author or my own message keeps the stored anchor.
            return if (auteur != null && auteur != moi) MessageContext.Dm(auteur) else c
        }
        return c
    }

    // Conversations cibles dedoublonnees, dans l'ordre des messages les plus recents
    fun depuis(messages: List<TchatGZMessage>, moi: String?): List<MessageContext> {
        // Insertion-ordered map: putIfAbsent keeps the first, newest occurrence per uniqueKey, so
        // later older duplicates never reorder the result.
        val vus = linkedMapOf<String, MessageContext>()
        // Sorting first makes the output order independent of the input order; with equal sentAt
        // the sort keeps input order.
        messages.sortedByDescending { it.sentAt }.forEach { message ->
            val ctx = conversationVuePar(message, moi)
            // l'ancre neutre n'est pas une conversation ; un DM sans correspondant ou qui
            // re-bascule sur MOI n'est pas une conversation atteignable
            val atteignable = when (ctx) {
                is MessageContext.None -> false
                is MessageContext.Dm -> ctx.otherUID.isNotBlank() && ctx.otherUID != moi
                else -> true
            }
            // Empty input or only unreachable contexts gives an empty list.
            if (atteignable) vus.putIfAbsent(ctx.uniqueKey, ctx)
        }
        return vus.values.toList()
    }
}
