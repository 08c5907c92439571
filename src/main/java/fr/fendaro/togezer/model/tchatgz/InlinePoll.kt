package fr.fendaro.togezer.model.tchatgz

/**
 * Poll inline embarqué dans un message Tchatgz.
 *
 * Schéma (sous-document du message) :
 * ```
 * pollInline: {
 *   question: string,
 *   options: [{ id: string, text: string }],
 *   allowMultiple: boolean,
 *   votes: { uid: [optionId, …] }
 * }
 * ```
 *
 * Les votes sont une map uid → liste d'option-ids (pas une map d'options →
 * uids) : chaque uid n'a qu'une seule entrée de votes.
 */
data class InlinePoll(
    val question: String,
    val options: List<InlinePollOption>,
    /** Poll "choisir tout ce qui convient" vs choix unique. */
    val allowMultiple: Boolean = false,
    /** uid → option-ids choisis. */
    val votes: Map<String, List<String>> = emptyMap(),
) {
    /** Compte des votes pour une option donnée. */
    fun votesForOption(optionId: String): Int =
        votes.values.count { optionId in it }

    /** Nombre de votants distincts. */
    val totalVoters: Int get() = votes.size

    /** Vrai si l'uid a déjà voté. */
    fun hasVoted(uid: String): Boolean = votes.containsKey(uid)

    /** Option-ids choisis par un uid (vide si pas encore voté). */
    fun userVotes(uid: String): List<String> = votes[uid] ?: emptyList()

    /** Sérialisation en map. */
    fun toMap(): Map<String, Any> = mapOf(
        "question" to question,
        "options" to options.map { mapOf("id" to it.id, "text" to it.text) },
        "allowMultiple" to allowMultiple,
        "votes" to votes,
    )

    /**
     * fromMap reads the same keys that toMap writes, so a poll written by toMap reads back the
     * same.
     */
    companion object {
        /** Désérialisation défensive : null si la map est absente ou sans question. */
        @Suppress("UNCHECKED_CAST")
        fun fromMap(m: Map<String, Any?>?): InlinePoll? {
            if (m == null) return null
            // A question that is missing or not a String rejects the whole poll. Options, votes
            // and allowMultiple fall back to defaults instead.
            val question = m["question"] as? String ?: return null
            // An option entry that is not a map, or has no String id, is dropped silently. A
            // missing text becomes "".
            val options = (m["options"] as? List<*>)?.mapNotNull { o ->
                val map = o as? Map<*, *> ?: return@mapNotNull null
                val id = map["id"] as? String ?: return@mapNotNull null
                InlinePollOption(id = id, text = map["text"] as? String ?: "")
            } ?: emptyList()
            // The cast to Map<String, Any?> is unchecked, so non-String keys are not caught here.
            // Inside each voter's list, non-String ids are discarded.
            val votes = (m["votes"] as? Map<String, Any?>)?.mapValues { (_, v) ->
                (v as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            } ?: emptyMap()
            return InlinePoll(
                question = question,
                options = options,
                allowMultiple = m["allowMultiple"] as? Boolean ?: false,
                votes = votes,
            )
        }
    }
}
