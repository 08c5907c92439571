/*
 * Renders one experience offer of a lazy list per index as a rounded, faintly tinted surface that
 * shows OfferContent. Tapping it calls openOffer with that offer and the held Context.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ExperienceOfferItem(
    private val items: List<ExperienceOffer>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val offer = items[index]
        val shape = RoundedCornerShape(14.dp)
        val color = Color.White.copy(alpha = 0.04f)
        // Keyed on offer and context, so the click lambda is rebuilt only when either changes.
        val onClick = remember(offer, context) { { openOffer(offer, context) } }
        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = shape,
            color = color,
            content = { OfferContent(offer) }
        )
    }
}
