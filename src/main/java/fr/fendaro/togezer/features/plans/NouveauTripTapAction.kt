/*
 * Callback that, when invoked, passes the id of the trip it holds to onTripTap.
 */
package fr.fendaro.togezer.features.plans

private class NouveauTripTapAction(
    private val onTripTap: (String) -> Unit,
    private val trip: TripUI,
) : () -> Unit {
    override fun invoke() = onTripTap(trip.id)
}
