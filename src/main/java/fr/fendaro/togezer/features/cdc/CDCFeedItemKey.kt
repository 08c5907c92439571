/*
 * Maps a feed index to the key computed for the CoupDeCoeur there.
 */
package fr.fendaro.togezer.features.cdc

class CDCFeedItemKey(private val key: (CoupDeCoeur) -> Any?, private val items: List<CoupDeCoeur>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
