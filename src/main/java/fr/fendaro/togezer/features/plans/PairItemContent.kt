/*
 * Draws one lazy-list item as a rounded, faintly tinted card with no border. It shows an emoji and
 * a text unpacked from a Pair stored at the given index of the held list.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import fr.fendaro.togezer.ui.components.compose
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PairItemContent(
    private val items: List<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int): Unit = composer.compose { with(scope) {
        val (emoji, text) = items[index] as Pair<*, *>
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color.White.copy(alpha = 0.04f),
        ) {
            // Both halves of the pair must be non-null Strings, or these casts throw.
            SmartPlanPairContent(emoji = emoji as String, text = text as String)
        }
    }}
}
