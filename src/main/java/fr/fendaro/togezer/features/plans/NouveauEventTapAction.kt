/*
 * No-argument callback that calls onEventTap with the id of the event it holds.
 */
package fr.fendaro.togezer.features.plans

private class NouveauEventTapAction(
    private val onEventTap: (String) -> Unit,
    private val event: EventUI,
) : () -> Unit {
    override fun invoke() = onEventTap(event.id)
}
