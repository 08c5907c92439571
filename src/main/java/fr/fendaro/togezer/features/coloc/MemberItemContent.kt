/*
 * Renders one member row of a lazy list: the index selects a member from the list captured at
 * construction, which MemberSurfaceContent draws inside a 10dp rounded, faintly white Surface with
 * no elevation.
 */
package fr.fendaro.togezer.features.coloc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Composable per-item rendering for members LazyColumn.
internal class MemberItemContent(
    private val items: List<ColocMemberUI>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so every index passed in must
        // fall within this list.
        val member = items[index]
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha = 0.04f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            content = {
                MemberSurfaceContent(member)
            },
        )
    }
}
