/*
 * Draws one lazy-list item as a rounded card with a faint white fill and thin border. The card
 * holds the smart plan content for a MissingBrick, read from the held list at the index the lazy
 * list passes in.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import fr.fendaro.togezer.ui.components.compose
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class BrickItemContent(
    private val items: List<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int): Unit = composer.compose { with(scope) {
        // The index must lie within items and that entry must be a MissingBrick, or this cast
        // throws.
        val brick = items[index] as MissingBrick
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color.White.copy(alpha = 0.03f),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f)),
        ) {
            SmartPlanBrickContent(brick)
        }
    }}
}
