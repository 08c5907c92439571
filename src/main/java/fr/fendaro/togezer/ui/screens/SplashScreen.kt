/*
 * Shows the startup screen for a fixed 1.8 s and then calls onDone. One slogan is drawn when the
 * screen first composes and is split into a first and an optional second line for the effective
 * language. Its color tints both the translucent background blocks and the second line. The Canvas
 * draws BLOCS behind a centered column holding the logo, the slogan icon and the text.
 */
package fr.fendaro.togezer.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.i18n.LanguePreference
import fr.fendaro.togezer.ui.components.TogezerLogoFull
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import kotlinx.coroutines.delay

/** Durée d'affichage de l'écran d'accueil. */
private const val DUREE_SPLASH_MS = 1_800L

/** Blocs décoratifs du fond, en fractions de l'écran. */
private val BLOCS = listOf(
    Block(0.08f, 0.10f, 0.30f, 0.06f),
    Block(0.60f, 0.18f, 0.32f, 0.05f),
    Block(0.12f, 0.82f, 0.40f, 0.05f),
)

/** Écran d'accueil : logo et slogan tiré au sort, puis [onDone]. */
@Composable
fun SplashScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the slogan drawn at first composition, so recompositions do not call
    // drawRandom again.
    val slogan = remember { Slogans.drawRandom(context) }
    // The split uses the language code read once here, so a language change while the splash is
    // showing does not re-split the slogan.
    val (debut, fin) = remember { slogan.parts(LanguePreference.codeEffectif(context)) }
    // The Unit key runs this once per entry into composition; if the screen leaves composition
    // before 1_800 ms, the delay is cancelled and onDone is not called.
    LaunchedEffect(Unit) {
        delay(DUREE_SPLASH_MS)
        onDone()
    }
    Box(Modifier.fillMaxSize().background(BackgroundDark), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Each block is scaled to the canvas: on 400×800 px, the first block starts at (32,
            // 80) and measures 120×48.
            BLOCS.forEach { b ->
                drawRoundRect(
                    color = slogan.color.copy(alpha = 0.12f),
                    topLeft = Offset(b.rx * size.width, b.ry * size.height),
                    size = Size(b.w * size.width, b.h * size.height),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                )
            }
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            modifier = Modifier.padding(32.dp),
        ) {
            TogezerLogoFull()
            Spacer(Modifier.height(24.dp))
            Text(slogan.icon, fontSize = 40.sp)
            Spacer(Modifier.height(12.dp))
            Text(debut, color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // A slogan whose second part is empty shows only the first line, in OnBackground.
            if (fin.isNotEmpty()) {
                Text(fin, color = slogan.color, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
    }
}
