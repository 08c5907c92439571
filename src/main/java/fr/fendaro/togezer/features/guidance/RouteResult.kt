package fr.fendaro.togezer.features.guidance

import java.util.UUID

data class RouteResult(
    val id: String = UUID.randomUUID().toString(),
    val mode: TransportMode,
    val steps: List<RouteStep>,
    val totalDistanceMeters: Double,
    val totalTimeSeconds: Int,
    val encodedPolyline: String? = null,
    val isSelected: Boolean = false
) {
    companion object {
        /** VTC mean wait/pickup time added to the reported driving duration (9 minutes). */
        const val VTC_PICKUP_SECONDS = 9 * 60

        /** Fixed transit mean wait before the first boarding added to the reported duration (5 minutes). */
        const val TRANSIT_WAIT_SECONDS = 5 * 60
    }

    /** Formats the distance (m or km) */
    val totalDistance: String get() {
        return if (totalDistanceMeters < 1000)
            // String.format uses the default locale, so the decimal separator may be a comma.
            String.format("%.0f m", totalDistanceMeters)
        else
            String.format("%.1f km", totalDistanceMeters / 1000)
    }

    /** Formats the total time (h + min), including the VTC pickup / transit first-wait margin. */
    val totalTime: String get() {
        val margin = when (mode) {
            TransportMode.Vtc -> VTC_PICKUP_SECONDS
            TransportMode.Transit -> TRANSIT_WAIT_SECONDS
            else -> 0
        }
        // The margin is added before splitting, so a 3000 s Vtc ride (3540 s) shows "59 min", and
        // 5400 s on foot shows "1h30".
        val effective = totalTimeSeconds + margin
        val hours = effective / 3600
        val minutes = (effective % 3600) / 60
        return if (hours > 0) "${hours}h${minutes.toString().padStart(2, '0')}"
        else "$minutes min"
    }

    /** Estimated arrival time (current time + total duration, including the pickup/wait margin) */
    val etaClockTime: String get() {
        val margin = when (mode) {
            TransportMode.Vtc -> VTC_PICKUP_SECONDS
            TransportMode.Transit -> TRANSIT_WAIT_SECONDS
            else -> 0
        }
        val total = totalTimeSeconds + margin
        // The 1000L keeps the multiplication in Long; the result depends on the device clock at
        // each read, so it is never cached.
        val arrivalMillis = System.currentTimeMillis() + total * 1000L
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
        // device's default time zone.
        val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.FRANCE)
        return sdf.format(java.util.Date(arrivalMillis))
    }

    /** Estimated cost based on mode and distance (textual indication) */
    val estimatedCost: String? get() {
        val km = totalDistanceMeters / 1000.0
        return when (mode) {
            TransportMode.Walking, TransportMode.Cycling -> null // Free
            TransportMode.Scooter -> String.format("%.2f €", km * 0.30) // ~0.30€/km
            // Flat fare, whatever the distance.
            TransportMode.Transit -> "1.90 €"
            TransportMode.Automobile -> String.format("%.2f €", km * 0.15) // ~0.15€/km
            // VTC cost is 1.5 €/km plus a 5 € base plus 0.30 €/min of driving time, without the
            // pickup margin: 10 km in 1200 s gives 15 + 5 + 6 = 26.00 €.
            TransportMode.Vtc -> String.format("%.2f €", km * 1.5 + 5.0 + (totalTimeSeconds / 60.0) * 0.30)
        }
    }

    /** Estimated CO2 emission (mode dependent) */
    val estimatedCO2: String? get() {
        val km = totalDistanceMeters / 1000.0
        val co2kg = when (mode) {
            // Returning early skips the gram/kilogram formatting for modes that emit nothing.
            TransportMode.Walking, TransportMode.Cycling -> return null // 0 CO2
            TransportMode.Scooter -> km * 0.06    // ~60g/km
            TransportMode.Transit -> km * 0.03    // ~30g/km
            TransportMode.Automobile -> km * 0.12 // ~120g/km
            TransportMode.Vtc -> km * 0.15        // ~150g/km
        }
        // Amounts under 1 kg are shown in grams, e.g. 5 km by car = 0.6 kg gives "600 g CO₂".
        return if (co2kg < 1.0) String.format("%.0f g CO₂", co2kg * 1000.0)
        else String.format("%.1f kg CO₂", co2kg)
    }
}
