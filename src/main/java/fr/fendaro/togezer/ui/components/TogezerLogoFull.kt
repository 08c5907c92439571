/*
 * Draws the full logo image inside a fixed 110 dp square, chained after whatever modifier the
 * caller passes in.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R

/**
 * Logo Togezer complet.
 */
@Composable
fun TogezerLogoFull(modifier: Modifier = Modifier) {
    // ContentScale.Fit scales the image uniformly so all of it shows inside the square, leaving
    // space where its shape differs.
    Image(
        painter = painterResource(id = R.drawable.logotogezer),
        contentDescription = "Togezer",
        modifier = modifier.size(110.dp),
        contentScale = ContentScale.Fit
    )
}
