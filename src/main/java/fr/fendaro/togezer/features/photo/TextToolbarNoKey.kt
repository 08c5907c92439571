package fr.fendaro.togezer.features.photo

/** Default key for the text toolbar's lazy items: always null. */
object TextToolbarNoKey : (Any?) -> Nothing? {
  /**
   * A null key makes the lazy list fall back to keying items by position.
   */
  override fun invoke(item: Any?): Nothing? = null
}
