/*
 * Draws the top logo image with no size of its own, so the caller's modifier decides its bounds.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import fr.fendaro.togezer.R

/**
 * Logo Togezer — rendu depuis l'image du haut, ajustée en hauteur
 */
@Composable
fun TogezerLogoImage(modifier: Modifier = Modifier) {
    // FillHeight matches the available height uniformly; the width follows the image's ratio and
    // may be cropped.
    Image(
        painter = painterResource(id = R.drawable.logotogezer_top),
        contentDescription = "Togezer",
        modifier = modifier,
        contentScale = ContentScale.FillHeight
    )
}
