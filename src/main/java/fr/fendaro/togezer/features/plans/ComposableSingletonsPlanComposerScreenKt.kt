/*
 * Holds fixed composable lambdas for the plan composer screen: button labels, titles, a
 * placeholder, two icons and a list spacer. Every field is built once, when the object is first
 * initialized, by passing a lambda through the file's private composableLambdaInstance, which
 * returns it unchanged and ignores the key and tracked flag. Fields without a receiver are then
 * checked-cast to a plain composable function, while those with a RowScope or LazyItemScope
 * receiver go through sansControle. None of the lambdas captures outside state, so one shared
 * instance can serve every composition.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Every field is an internal val, so code in this module reads shared instances and cannot replace
 * them; the object holds no mutable state.
 */
object `ComposableSingletons$PlanComposerScreenKt` {
    /**
     * The lambda takes RowScope as an explicit, ignored first parameter, which matches the
     * receiver type RowScope.() -> Unit at run time, so it fits row-scoped content slots; its text
     * is bold and in TogezerMint.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1737498532,
        false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.ok),
                color = TogezerMint,
                fontWeight = FontWeight.Bold
            )
        }
    ).sansControle<@Composable RowScope.() -> Unit>()
    
    /**
     * The content description is the literal "Cancel", not a string resource, so it reads the same
     * in every locale.
     */
    internal val closeIcon: @Composable () -> Unit = composableLambdaInstance(
        1049405614,
        false,
        @Composable { Icon(Icons.Filled.Close, "Cancel", tint = Color.White) }
    ) as @Composable () -> Unit
    
    /**
     * This title, imminentTitle and lieuProposeTitle all use bold text in full white.
     */
    internal val titreModifierTitle: @Composable () -> Unit = composableLambdaInstance(
        1137414333,
        false,
        @Composable {
            Text(
                text = stringResource(R.string.composer_titre_modifier),
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    ) as @Composable () -> Unit
    
    /**
     * This label, imminentAjusterLabel and ecarterLabel use white at alpha 0.6, that is 60%
     * opacity, while okLabel, imminentConfirmerLabel and garderLabel use bold TogezerMint, so the
     * two groups differ in both color and weight.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        869571170,
        false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.cancel),
                color = Color.White.copy(alpha = 0.6f)
            )
        }
    ).sansControle<@Composable RowScope.() -> Unit>()
    
    internal val imminentConfirmerLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1001213011,
        false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.composer_imminent_confirmer),
                color = TogezerMint,
                fontWeight = FontWeight.Bold
            )
        }
    ).sansControle<@Composable RowScope.() -> Unit>()
    
    internal val imminentAjusterLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        659534097,
        false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.composer_imminent_ajuster),
                color = Color.White.copy(alpha = 0.6f)
            )
        }
    ).sansControle<@Composable RowScope.() -> Unit>()
    
    internal val garderLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -479198804,
        false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.lieu_proposition_garder),
                color = TogezerMint,
                fontWeight = FontWeight.Bold
            )
        }
    ).sansControle<@Composable RowScope.() -> Unit>()
    
    internal val ecarterLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        69341418,
        false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.lieu_proposition_ecarter),
                color = Color.White.copy(alpha = 0.6f)
            )
        }
    ).sansControle<@Composable RowScope.() -> Unit>()
    
    internal val imminentTitle: @Composable () -> Unit = composableLambdaInstance(
        1871179884,
        false,
        @Composable {
            Text(
                text = stringResource(R.string.composer_imminent_titre),
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    ) as @Composable () -> Unit
    
    /**
     * No color or weight is set, so the text takes the style and content color provided by the
     * slot it is placed in.
     */
    internal val titreExemplePlaceholder: @Composable () -> Unit = composableLambdaInstance(
        355850883,
        false,
        @Composable {
            Text(
                text = stringResource(R.string.composer_titre_exemple)
            )
        }
    ) as @Composable () -> Unit
    
    internal val lieuProposeTitle: @Composable () -> Unit = composableLambdaInstance(
        -1683809659,
        false,
        @Composable {
            Text(
                text = stringResource(R.string.lieu_proposition_titre),
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    ) as @Composable () -> Unit
    
    /**
     * A null content description marks the icon as decorative, so accessibility services do not
     * announce it; with no tint given, it uses the current content color.
     */
    internal val addIcon: @Composable () -> Unit = composableLambdaInstance(
        -1025637129,
        false,
        @Composable { Icon(Icons.Filled.Add, null) }
    ) as @Composable () -> Unit
    
    /**
     * Placed as a lazy list item, it adds an empty block 60.dp tall with no width set, so it only
     * adds 60 dp of vertical space at its position in the list.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -1672335442,
        false,
        @Composable { _: LazyItemScope -> Spacer(Modifier.height(60.dp)) }
    ).sansControle<@Composable LazyItemScope.() -> Unit>()
}

/**
 * The compiler already keeps each capture-free composable lambda above as one remembered instance,
 * so the key and flag are not needed again. Wrapping that instance in the runtime's own
 * `composableLambdaInstance` would fail at run time for receiver lambdas: a `ComposableLambda` is a
 * Function2 first, and the runtime's checked cast of its block to a three-argument function throws.
 */
@Suppress("UNUSED_PARAMETER")
private fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: T): T = block

/** Unchecked cast: Kotlin's checked cast to a receiver lambda (arity 3) fails for the same reason. */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.sansControle(): T = this as T
