package fr.fendaro.togezer.features.extra

/**
 * Gives every index a null key, so no row gets an explicit key (the key function always yields null).
 */
object NullItemKey : Function1<Int, Nothing?> {
    override fun invoke(p1: Int): Nothing? = null
}
