/*
 * Builds a lambda that passes items[idx] to key; idx must index items.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.Composable

@Composable
internal fun SocialAIEnhancerKeyAt(
    key: (Any?) -> Any,
    items: List<*>,
) = { idx: Int ->
                            key(items[idx])
                        }
