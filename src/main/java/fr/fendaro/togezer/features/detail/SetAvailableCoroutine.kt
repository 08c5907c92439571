/*
 * Saves the "available" status for one day of one band, then confirms it with a short toast.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import android.widget.Toast

internal class SetAvailableCoroutine(
    private val bandId: String,
    private val day: DayAvailability,
    private val context: Context,
) {
    suspend fun run() {
        BandAvailabilityService.setMyAvailability(
            bandId,
            day.dayKey,
            "available",
        )
        // Reached only if the write above returns without throwing, so a failed write shows no
        // toast.
        Toast.makeText(context, "Dispo ${day.shortLabel} ✓", Toast.LENGTH_SHORT).show()
    }
}
