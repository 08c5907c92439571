/*
 * Builds a lambda that passes items[idx] to contentType; idx must index items.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.Composable

@Composable
internal fun SocialAIEnhancerContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<*>,
) = { idx: Int ->
                            contentType(items[idx])
                        }
