package fr.fendaro.togezer.features.potes

// Default content type: every item shares the same (null) type.
object ContactsNoKey1 : (ContactUI) -> Any? {
    /**
     * Returning null for every contact keeps all rows one content type, so they reuse
     * compositions.
     */
    override fun invoke(item: ContactUI) = null
}
