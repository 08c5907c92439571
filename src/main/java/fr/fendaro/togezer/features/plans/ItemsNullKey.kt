package fr.fendaro.togezer.features.plans

/**
 * `(it) -> null` — renvoie toujours `null`, quel que soit l'élément
 * (valeur par défaut utilisée par `items`).
 */
internal object ItemsNullKey : (Any?) -> Void? {
  /**
   * Returning null lets the list fall back to its default, position-based keys.
   */
  override fun invoke(it: Any?): Void? = null
}
