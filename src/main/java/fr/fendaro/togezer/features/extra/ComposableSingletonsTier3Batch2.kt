/*
 * Holds ready-made composable lambdas for a family-members screen, each kept in a val of a
 * singleton object so every access returns the same lambda instance. Their receiver types decide
 * where they can be passed: LazyItemScope ones only as lazy list item content, RowScope ones only
 * in row-based slots, and plain ones in any no-argument composable slot. Colours come from theme
 * values, often faded with alpha copies.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

internal object ComposableSingletonsTier3Batch2 {
    val maFamilleTitle: @Composable () -> Unit = {
        Text("🏠 Ma famille", fontWeight = FontWeight.Bold)
    }

    /**
     * The content description is read with stringResource at composition time, so it follows the
     * app's string resources for the current locale.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close), tint = OnSurfaceMuted)
    }

    /**
     * The LazyItemScope receiver means this only fits a lazy list item block, such as the content
     * of item { }.
     */
    val ajouteLesMembresLabel: @Composable LazyItemScope.() -> Unit = {
        Text("Ajoute les membres de ta famille pour personnaliser les plans.", color = OnSurfaceMuted.copy(alpha = 0.6f), fontSize = 13.sp)
    }

    /**
     * Alpha 0.3 makes the placeholder fainter than the 0.6 intro text.
     */
    val prenomPlaceholder: @Composable () -> Unit = {
        Text("Prénom", color = OnSurfaceMuted.copy(alpha = 0.3f), fontSize = 13.sp)
    }

    val ajouterUnMembreLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+ Ajouter un membre", color = Color.White)
    }

    /**
     * The 16 dp size and half-alpha Error tint make this icon smaller and fainter than the close
     * icon, which keeps the default size.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete), modifier = Modifier.size(16.dp), tint = Error.copy(alpha = 0.5f))
    }

    val bottomSpacerContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
