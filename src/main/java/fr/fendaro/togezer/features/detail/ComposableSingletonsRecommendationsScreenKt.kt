/*
 * Holds fixed composable content blocks for a recommendations screen: a title, a close icon, an
 * input placeholder, a list header and a loading row. Each block is built once by
 * composableLambdaInstance and kept as a property of one object, so every caller reuses the same
 * lambda instance. The first three take a Composer and an Int of changed flags; the last two also
 * take a LazyItemScope receiver, so they fit lazy-list item slots.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerViolet

internal object `ComposableSingletons$RecommendationsScreenKt` {

    /**
     * Created with tracked set to false; the block reads no parameters or state, only constant
     * text and styling.
     */
    val recommandationsIaTitle = composableLambdaInstance(
        /* key = */ -2128459664,
        /* tracked = */ false,
        /* block = */ @Composable {
            Text(text = "\u2728 Recommandations IA",
                fontWeight = FontWeight.Bold)
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The description comes from stringResource at composition time, so it follows the app's
     * string resources, while the other blocks use fixed French text.
     */
    val closeIcon = composableLambdaInstance(
        /* key = */ 1124859267,
        /* tracked = */ false,
        /* block = */ @Composable {
            Icon(imageVector = Icons.Default.Close,
                contentDescription = stringResource(id = R.string.close),
                tint = OnSurfaceMuted)
        }
    ) as Function2<Composer, Int, Unit>

    val demandeQuelqueChosePlaceholder = composableLambdaInstance(
        /* key = */ 1173254828,
        /* tracked = */ false,
        /* block = */ @Composable {
            // The placeholder colour is the muted colour at 0.4 alpha, so it draws fainter than
            // the close icon, which uses the same colour at full alpha.
            Text(text = "Demande quelque chose\u2026",
                color = OnSurfaceMuted.copy(alpha = 0.4f),
                fontSize = 14.sp)
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The LazyItemScope receiver is ignored, but it sets the three-argument shape that a lazy-list
     * item slot expects.
     */
    val teFeraitPlaisirLabel = composableLambdaInstance(
        /* key = */ 304162895,
        /* tracked = */ false,
        /* block = */ @Composable { _: LazyItemScope ->
            Text(text = "Qu'est-ce qui te ferait plaisir ?",
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = OnBackground,
                modifier = Modifier.padding(bottom = 8.dp))
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    val loadingIndicatorContent = composableLambdaInstance(
        /* key = */ 2073217579,
        /* tracked = */ false,
        /* block = */ @Composable { _: LazyItemScope ->
            Row(verticalAlignment = Alignment.Top) {
                    // The 34 dp spacer sets the 20 dp spinner in from the row start, and
                    // Alignment.Top pins both to the row's top edge.
                    Spacer(modifier = Modifier.width(34.dp))
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = TogezerViolet, strokeWidth = 2.dp)
                }
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>
}
