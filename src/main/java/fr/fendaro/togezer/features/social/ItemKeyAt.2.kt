package fr.fendaro.togezer.features.social

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<PayWallet>,
) : (Int) -> Any? {
    /**
     * Maps a lazy-list index to a key; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
