/*
 * Records which account uid owns the caches: changePour stores a new uid and reports whether it
 * differs, while estToujours only compares.
 */
package fr.fendaro.togezer.data.trouvable

/** Retient le compte auquel les caches appartiennent. */
internal class CompteDuCache {
    private var compte: String? = null

    @Synchronized
    fun changePour(uid: String?): Boolean {
        // A null uid compares like any other value.
        val change = uid != compte
        compte = uid
        return change
    }

    @Synchronized
    fun estToujours(uid: String?): Boolean = uid == compte
}
