/*
 * Key function returning null for every CoupDeCoeur it is given.
 */
package fr.fendaro.togezer.features.cdc

object CDCFeedItemNoKey : (CoupDeCoeur) -> Nothing? {
    override fun invoke(p1: CoupDeCoeur): Nothing? {
        return null
    }
}
