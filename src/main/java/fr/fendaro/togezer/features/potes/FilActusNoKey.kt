package fr.fendaro.togezer.features.potes

// Default content type: every item shares the same (null) type.
object FilActusNoKey : (InboxUI) -> Any? {
    /**
     * Every inbox entry yields null, so all feed rows share one content type.
     */
    override fun invoke(item: InboxUI) = null
}
