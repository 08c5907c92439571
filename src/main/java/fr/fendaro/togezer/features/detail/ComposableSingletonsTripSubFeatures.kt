/*
 * Holds nine prebuilt composable lambdas, one title, one close icon and one spacer for each of
 * accommodation, transport and expense. Because they are object properties, each is created once
 * and the same instance is shared by every caller. Each one is built by composableLambdaInstance
 * with its own integer key and false as the tracked flag, and none of the bodies capture outer
 * state. The three groups differ only in their title; the icon bodies match each other, and so do
 * the spacer bodies.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.components.compose
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

// Shared composable lambdas used by the trip sub-feature sheets (accommodation, transport, expense)
object `ComposableSingletons$TripSubFeaturesKt` {

    /**
     * The title text comes from a string resource, so it follows the device locale.
     */
    internal val accommodationTitle: ComposableLambda = composableLambdaInstance(
        1587056914,
        false,
        @Composable {
            Text(stringResource(R.string.accommodation), fontWeight = FontWeight.Bold)
        }
    )

    /**
     * All three close icons repeat the same content description literal, so a change to it must be
     * made in each one.
     */
    internal val accommodationCloseIcon: ComposableLambda = composableLambdaInstance(
        -678255502,
        false,
        @Composable {
            Icon(Icons.Default.Close, contentDescription = "Fermer", tint = OnSurfaceMuted)
        }
    )

    /**
     * Takes the parameters of a lazy list item body. The item scope and the trailing Int are
     * ignored, and the Composer is passed to the compose helper from ui.components together with a
     * 16 dp Spacer.
     */
    internal val accommodationSpacer: ComposableLambda = composableLambdaInstance(
        481355663,
        false,
        { _: LazyItemScope, composer: Composer, _: Int ->
            composer.compose { Spacer(Modifier.height(16.dp)) }
        }
    )

    internal val transportTitle: ComposableLambda = composableLambdaInstance(
        1800066345,
        false,
        @Composable {
            // This title is a literal rather than a resource, unlike the other two titles.
            Text("\ud83d\ude97 Transport", fontWeight = FontWeight.Bold)
        }
    )

    internal val transportCloseIcon: ComposableLambda = composableLambdaInstance(
        -1743415159,
        false,
        @Composable {
            Icon(Icons.Default.Close, contentDescription = "Fermer", tint = OnSurfaceMuted)
        }
    )

    internal val transportSpacer: ComposableLambda = composableLambdaInstance(
        212346119,
        false,
        { _: LazyItemScope, composer: Composer, _: Int ->
            composer.compose { Spacer(Modifier.height(16.dp)) }
        }
    )

    internal val expenseTitle: ComposableLambda = composableLambdaInstance(
        -1438520279,
        false,
        @Composable {
            Text(stringResource(R.string.expense), fontWeight = FontWeight.Bold)
        }
    )

    internal val expenseCloseIcon: ComposableLambda = composableLambdaInstance(
        -410264375,
        false,
        @Composable {
            Icon(Icons.Default.Close, contentDescription = "Fermer", tint = OnSurfaceMuted)
        }
    )

    /**
     * This spacer gives the same 16 dp gap as the other two.
     */
    internal val expenseSpacer: ComposableLambda = composableLambdaInstance(
        -1302231414,
        false,
        { _: LazyItemScope, composer: Composer, _: Int ->
            composer.compose { Spacer(Modifier.height(16.dp)) }
        }
    )
}
