/*
 * Renders one rotation entry of a lazy list as a faintly tinted, rounded card, with the label
 * built from that item and the frequency list.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class RotationItemContent(
    private val items: List<Any>,
    private val freqs: List<Any>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // Every element must be a RotationItem; any other type throws ClassCastException here.
        val item = items[i] as RotationItem
        val band = item.members.getOrNull(item.currentIndex % item.members.size)
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = Color.White.copy(alpha = 0.04f)
        ) {
            BandRotationLabel(item = item, freqs = freqs)
        }
    }
}
