/*
 * Closed set of local filters for the TchatGZ feed. Context and Author carry the message context
 * or author uid to match. All, System, TgzAiOnly, HasMedia and HasReactions are singletons without
 * parameters, so they compare by identity.
 */
package fr.fendaro.togezer.data.tchatgz

import fr.fendaro.togezer.model.tchatgz.MessageContext

/** Filtre local du fil TchatGZ, appliqué par [TchatGZStore.feedFlow]. */
sealed class TchatGZFilter {
    object All : TchatGZFilter()
    data class Context(val ctx: MessageContext) : TchatGZFilter()
    data class Author(val uid: String) : TchatGZFilter()
    object System : TchatGZFilter()
    object TgzAiOnly : TchatGZFilter()
    object HasMedia : TchatGZFilter()
    object HasReactions : TchatGZFilter()
}
