package fr.fendaro.togezer.features.config

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R

/**
 * Singleton composable lambdas for features/config/MiseAJourRequise.kt.
 *
 * Static lambdas that don't capture composition state are kept here
 * as shared instances.
 */
@Suppress("RemoveRedundantQualifierName", "ClassName", "ObjectPropertyName")
internal object `ComposableSingletons$MiseAJourRequiseKt` {

    // Update button content
    internal val mettreAJourLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.maj_requise_bouton), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
