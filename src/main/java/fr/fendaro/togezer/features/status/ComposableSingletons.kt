/*
 * Holds the status screen's fixed labels and headers as composable lambdas stored in the vals of
 * an object, so each lambda is built once and callers get the same instance each time. A receiver
 * type limits where each lambda can be called: RowScope ones go inside a Row-scoped slot, and
 * LazyItemScope ones are passed as lazy list item content.
 */
package fr.fendaro.togezer.features.status

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * Lambdas `@Composable` de l'écran de statut, réutilisées à l'identique
 * d'une recomposition à l'autre.
 */
internal object ComposableSingletons {
    val statusTitle: @Composable () -> Unit = {
        Text("Mon statut", fontWeight = FontWeight.Bold)
    }
    /**
     * The RowScope receiver means this label can only be invoked from Row-scoped content.
     */
    val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Plus tard", color = OnSurfaceMuted.copy(alpha = 0.6f))
    }
    /**
     * The padding sits on the Text itself, so the 10 by 5 dp gap lies inside any container
     * wrapping it.
     */
    val clearLabel: @Composable () -> Unit = {
        Text(
            "Effacer",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Error.copy(alpha = 0.8f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * This uses the same style as expireHeader, so change both together to keep the section
     * headers matching.
     */
    val quickStatusHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "STATUTS RAPIDES",
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
        )
    }
    val askStatusTitle: @Composable () -> Unit = {
        Text(
            "Quel est ton statut ?",
            color = OnSurfaceMuted.copy(alpha = 0.3f),
            fontSize = 14.sp,
        )
    }
    val expireHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "EXPIRE",
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
        )
    }
    /**
     * Adds a 16 dp vertical gap as a lazy list item.
     */
    val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
