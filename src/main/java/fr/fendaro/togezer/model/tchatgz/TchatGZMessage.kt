/*
 * Holds one chat message as an immutable value, with a fresh uppercase random id and the creation
 * time as defaults. Every flag below is recomputed from the fields on each read, so a copy() can
 * never leave them stale.
 */
package fr.fendaro.togezer.model.tchatgz

import java.util.Date

/** Message TchatGZ. */
data class TchatGZMessage(
    val id: String = nouvelIdentifiant(),
    val text: String? = null,
    val sentAt: Date = Date(),
    val author: MessageAuthor,
    val contextRef: MessageContext = MessageContext.None,
    val mediaAttachments: List<MediaAttachment> = emptyList(),
    val replyToMessageId: String? = null,
    val reactions: List<Reaction> = emptyList(),
    val editedAt: Date? = null,
    val deletedAt: Date? = null,
    /** Cle = uid du lecteur, valeur = date de lecture. */
    val readBy: Map<String, Date> = emptyMap(),
    val mentions: List<String> = emptyList(),
    val hashtags: List<String> = emptyList(),
    val pollData: InlinePoll? = null,
    /** Cercle de distribution prevu. */
    val audienceUIDs: List<String> = emptyList(),
    val isCritical: Boolean = false,
    val transfere: MessageTransfere? = null,
) {
    val isTGZAI: Boolean get() = author is MessageAuthor.TgzAi
    val isSystem: Boolean get() = author is MessageAuthor.System
    /**
     * False for null, empty or whitespace-only text.
     */
    val hasText: Boolean get() = !text.isNullOrBlank()
    /**
     * Deletion only sets deletedAt, so the text, media and reactions remain in the object.
     */
    val isDeleted: Boolean get() = deletedAt != null
    val hasMedia: Boolean get() = mediaAttachments.isNotEmpty()
    val hasReactions: Boolean get() = reactions.isNotEmpty()
    val isReply: Boolean get() = replyToMessageId != null
    val isPoll: Boolean get() = pollData != null

    /**
     * Null for TgzAi, System or any other non-Human author.
     */
    val authorUID: String? get() = (author as? MessageAuthor.Human)?.uid

    /** Reactions regroupees par emoji : uid des reacteurs. */
    val reactionsByEmoji: Map<String, List<String>>
        get() = reactions.groupBy { it.emoji }.mapValues { (_, list) -> list.map { it.userUID } }

    /** L'utilisateur `uid` a-t-il reagi avec cet emoji ? */
    fun hasReacted(emoji: String, uid: String): Boolean =
        reactions.any { it.emoji == emoji && it.userUID == uid }

    /** Mention de la source d'un message transfere, derivee des deux drapeaux du transfere. */
    val mentionTransfert: MentionTransfert
        get() {
            // A message that was not forwarded yields AUCUNE before either flag is read.
            val t = transfere ?: return MentionTransfert.AUCUNE
            return when {
                // Both-flags case must come first, or the AUTEUR branch would catch it;
                // citeSonAuteur true with citeSonCanal false gives AUTEUR, both false give
                // SANS_SOURCE.
                t.citeSonAuteur && t.citeSonCanal -> MentionTransfert.AUTEUR_ET_CANAL
                t.citeSonAuteur -> MentionTransfert.AUTEUR
                t.citeSonCanal -> MentionTransfert.CANAL
                else -> MentionTransfert.SANS_SOURCE
            }
        }
}
