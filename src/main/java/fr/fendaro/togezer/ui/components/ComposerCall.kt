package fr.fendaro.togezer.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs [content] with the composer that hand-lowered code (a `Function4<..., Composer, Int, Unit>`
 * item body or a `composableLambdaInstance` block) holds, so that such code can call composables.
 */
@Suppress("UNCHECKED_CAST")
fun Composer.compose(content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(this, 0)
