/*
 * Click handler that reports this swatch's fixed colour to onColorChange.
 */
package fr.fendaro.togezer.features.photo

class DrawToolbarColorAction(private val onColorChange: (Long) -> Unit, private val color: Long) : () -> Unit {
    override fun invoke() {
        onColorChange(color)
    }
}
