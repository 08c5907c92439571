/*
 * Renders a category name as a padded 14sp text label prefixed with a box emoji, in the theme's
 * on-background colour; an empty name leaves just the emoji.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.ui.theme.OnBackground

@Composable
private fun CategoryLabel(cat: String) {
    Text(
        text = "📦 $cat",
        modifier = Modifier.padding(14.dp),
        color = OnBackground,
        fontSize = 14.sp
    )
}
