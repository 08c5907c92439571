/*
 * Tap callback that passes the bound event's id to onEventTap.
 */
package fr.fendaro.togezer.features.plans

private class RappelEventTap(
    private val onEventTap: (String) -> Unit,
    private val event: EventUI,
) : () -> Unit {
    override fun invoke() = onEventTap(event.id)
}
