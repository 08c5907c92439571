/*
 * Adapts the set-available action into a () -> Unit callback for callers that cannot suspend.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchSetAvailable(
    private val scope: CoroutineScope,
    private val bandId: String,
    private val day: DayAvailability,
    private val context: Context,
) : () -> Unit {
    override fun invoke() { launchSet() }

    fun launchSet() {
        // Returns immediately; the write runs later inside scope and never starts if scope is
        // already cancelled.
        scope.launch { SetAvailableCoroutine(bandId, day, context).run() }
    }
}
