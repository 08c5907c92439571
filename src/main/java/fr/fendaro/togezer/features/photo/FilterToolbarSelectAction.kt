/*
 * Click handler that passes its fixed filter to onSelect when invoked.
 */
package fr.fendaro.togezer.features.photo

class FilterToolbarSelectAction(private val onSelect: (SocialFilter) -> Unit, private val filter: SocialFilter) : () -> Unit {
    override fun invoke() {
        onSelect(filter)
    }
}
