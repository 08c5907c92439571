/*
 * Key function that gives null for every string, whatever its value.
 */
package fr.fendaro.togezer.features.cdc

object CDCCardItemNoKey : (String) -> Nothing? {
    override fun invoke(p1: String): Nothing? {
        return null
    }
}
