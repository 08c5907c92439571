@file:JvmName("FeatureFlagsKt")

package fr.fendaro.togezer.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Remember versionné pour ré-émettre quand le flag change.
 * Usage :
 *   val isOn by featureFlag(FeatureFlags.Flag.PHOTO_EDITOR)
 */
@Composable
fun featureFlag(flag: FeatureFlags.Flag): State<Boolean> {
    // Captured once per flag by remember below; observe only uses it to seed the initial value.
    val context = LocalContext.current
    // Keyed on flag so the same cached StateFlow is reused across recompositions instead of
    // re-querying preferences.
    val flow = remember(flag) { FeatureFlags.observe(context, flag) }
    return flow.collectAsState()
}
