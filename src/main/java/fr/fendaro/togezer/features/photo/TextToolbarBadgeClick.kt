/*
 * Click handler that adds its one fixed badge string when invoked.
 */
package fr.fendaro.togezer.features.photo

class TextToolbarBadgeClick(
  private val onAddBadge: (String) -> Unit,
  private val badge: String,
) : () -> Unit {
  override fun invoke() { onAddBadge(badge) }
}
