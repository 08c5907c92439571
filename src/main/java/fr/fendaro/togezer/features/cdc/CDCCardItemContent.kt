package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Draws the tag at the given index as a pink-tinted rounded surface; an index outside items
 * throws. The scope parameter is unused.
 */
class CDCCardItemContent(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = TogezerPink.copy(alpha = 0.1f),
            // Called from a lambda: the bridge the compiler gives a class implementing a composable function type
            // has the lowered parameter types, so a call through the function type (the Surface's) finds no invoke.
            content = { CDCCardTagContent(s)() }
        )
    }
}
