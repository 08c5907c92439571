/*
 * Models a quick poll whose votes map each voter UID to one option id, so each voter holds at most
 * one vote. Expiry, activity, counts, shares and the leading option are all recomputed from that
 * map on every read.
 */
package fr.fendaro.togezer.features.quickpoll

import com.google.firebase.Timestamp
import java.util.Date

/**
 * Un sondage ponctuel rapide entre membres.
 */
data class QuickPoll(
    val id: String,
    val title: String,
    val emoji: String = "\ud83d\uddf3\ufe0f",
    val creatorUID: String,
    val creatorName: String,
    val bandId: String? = null,
    val bandName: String? = null,
    val options: List<PollOption>,
    val votes: Map<String, String> = emptyMap(),
    val status: String = "open",
    val createdAt: Timestamp? = null,
    val expiresAt: Timestamp? = null
) {
    /**
     * A poll with no expiresAt never expires; otherwise it is checked against the current time on
     * each access.
     */
    val isExpired: Boolean get() = expiresAt?.toDate()?.before(Date()) ?: false
    val isActive: Boolean get() = status == "open" && !isExpired
    val totalVotes: Int get() = votes.size

    fun voteCount(optionId: String): Int = votes.values.count { it == optionId }
    fun myVote(uid: String?): String? = uid?.let { votes[it] }
    /**
     * Returns a fraction rather than a percent: 1 vote out of 4 gives 0.25f. With no votes it
     * returns 0f instead of NaN.
     */
    fun percentage(optionId: String): Float {
        if (totalVotes == 0) return 0f
        return voteCount(optionId).toFloat() / totalVotes.toFloat()
    }
    /**
     * A tie, including zero votes everywhere, goes to the first such option in list order. The
     * result is null only when options is empty.
     */
    val leadingOption: PollOption? get() = options.maxByOrNull { voteCount(it.id) }
}
