package fr.fendaro.togezer.features.social

// Default content type of the friend items: none.
public object FriendDefaultKey : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, whatever its value.
     */
    final override fun invoke(p1: Any?): Nothing? {
        return this.invokeimpl(p1)
    }

    final fun invokeimpl(it: Any?): Nothing? = null
}
