/*
 * Returns a lambda that ignores its argument and returns null.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.Composable

@Composable
internal fun SocialAIEnhancerDefaultKey() = { _: Any? -> null }
