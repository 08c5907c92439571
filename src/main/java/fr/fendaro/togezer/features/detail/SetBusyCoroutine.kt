/*
 * Saves the "busy" status for one day of one band, then confirms it with a short toast.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import android.widget.Toast

internal class SetBusyCoroutine(
    private val bandId: String,
    private val day: DayAvailability,
    private val context: Context,
) {
    suspend fun run() {
        BandAvailabilityService.setMyAvailability(
            bandId,
            day.dayKey,
            "busy",
        )
        // Shown only after the write returns normally; unlike the available toast, it has no check
        // mark.
        Toast.makeText(context, "Occupé ${day.shortLabel}", Toast.LENGTH_SHORT).show()
    }
}
