package fr.fendaro.togezer.features.extra

// Default content type: no item declares one.
internal object TripOracleNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(p1: Any?) = null
}
