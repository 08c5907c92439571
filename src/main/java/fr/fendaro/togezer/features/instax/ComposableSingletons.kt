/*
 * Holds fixed composable lambdas for the Instax print screen: a close icon, the contents of two
 * buttons, the body of a "how it works" card, and a film-purchase row. The two RowScope lambdas
 * can only be invoked where a RowScope receiver exists, such as a button's content slot. The
 * others can be placed in any composable slot. Each lambda is stored in a val of this object, so
 * callers reuse the same instance, and none of them reads or shares state.
 */
package fr.fendaro.togezer.features.instax

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

// Static composable contents shared by the Instax print screen.
internal object `ComposableSingletons$InstaxPrintScreenKt` {

    // Close icon
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null, tint = OnSurfaceMuted)
    }

    // Content of the button opening the Instax Mini Link app
    val ouvrirAppInstaxLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\ud83d\udda8\ufe0f",
            modifier = Modifier.clearAndSetSemantics {},
            fontSize = 16.sp
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Ouvrir l'app Instax Mini Link",
            fontSize = 15.sp,
            fontWeight = FontWeight.Black
        )
    }

    // Content of the "save with QR" button
    val sauvegarderAvecQrLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Save,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.6f)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Sauvegarder avec QR",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // "How it works" steps
    val commentCaMarcheContent: @Composable () -> Unit = {
        Column(Modifier.padding(14.dp)) {
            // The title is full-opacity white, while the step labels below use 0.6 alpha, so the
            // title reads as the heading.
            Text(
                "Comment \u00e7a marche ?",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // This 10dp gap separates the title from the first step, and each step row then adds
            // its own 4dp vertical padding.
            Spacer(Modifier.height(10.dp))
            // Each Pair is destructured into a marker and a label, so the four entries become four
            // rows in list order. The list is rebuilt each time this lambda composes.
            for ((emoji, label) in listOf(
                "1\ufe0f\u20e3" to "S\u00e9lectionne tes meilleures photos",
                "2\ufe0f\u20e3" to "Un QR code vers le Replay IA est ajout\u00e9",
                "3\ufe0f\u20e3" to "Imprime via l'app Instax Mini Link",
                "4\ufe0f\u20e3" to "Les amis scannent le QR \u2192 replay complet"
            )) {
                // CenterVertically lines up the 14sp marker with the smaller 12sp label, whose
                // line heights differ.
                Row(
                    Modifier.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This marker has no clearAndSetSemantics modifier, unlike the emoji in the
                    // other contents, so accessibility services announce it along with its label.
                    Text(emoji, fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        label,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }

    // "Buy Instax film" row
    val acheterFilmInstaxContent: @Composable () -> Unit = {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty clearAndSetSemantics block removes this decorative emoji from the
            // accessibility tree, so screen readers go straight to the texts.
            Text(
                "\ud83c\udf9e\ufe0f",
                modifier = Modifier.clearAndSetSemantics {},
                fontSize = 24.sp
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) resolves because the surrounding Row supplies a RowScope. It lets the
            // column take all the leftover width, which pushes the chevron to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    "Acheter du film Instax",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The price line is dimmer (0.5 alpha) than the title above it, marking it as
                // secondary.
                Text(
                    "20 tirages d\u00e8s 9,99\u20ac",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 12.sp
                )
            }
            // The chevron has a null contentDescription, so it is purely visual, and it is drawn
            // at 0.3 alpha of OnSurfaceMuted.
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = OnSurfaceMuted.copy(alpha = 0.3f)
            )
        }
    }
}
