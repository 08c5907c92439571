/*
 * Renders the name at a given list index in a rounded, faintly tinted surface, and passes the
 * shared per-person amount to NameContent.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** One name row with its per-person share. */
internal class NameRow(
    private val items: List<String>,
    private val perPerson: Double,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index]
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color.White.copy(alpha = 0.04f),
        ) {
            // Every row built by one instance receives the same perPerson value, whatever its
            // name.
            NameContent(name, perPerson)
        }
    }
}
