/*
 * Turns one finger gesture on the petal board into writes to shared MutableState holders, which
 * the handler only sets and never renders. A gesture is tracked only if it starts inside the
 * center circle; later positions feed the trace, the list hit test and the petal lookup in that
 * order. The list hit test runs only while an active petal is not yet validated. The handler
 * records when each option or arrow hover begins but does not itself choose options or scroll.
 */
package fr.fendaro.togezer.features.petals

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler for the petal board. A gesture that starts inside the center circle
 * records the finger trace, activates the non-validated petal under the finger and tracks the
 * option or scroll arrow hovered in the active petal's list. Releasing the finger resets the state.
 */
internal class PetalPointerHandler(
    private val centerPx: Offset,
    private val centerRadiusPx: Float,
    private val boardPx: Float,
    private val petalDistPx: Float,
    private val activePetalRadiusPx: Float,
    private val listWPx: Float,
    private val itemHPx: Float,
    private val arrowHPx: Float,
    private val deadZonePx: Float,
    private val isPressing: MutableState<Boolean>,
    private val activePetal: MutableState<Petal?>,
    private val hoveredOption: MutableState<PetalOption?>,
    private val hoveredArrow: MutableState<ArrowDir?>,
    private val dwellStart: MutableState<Long?>,
    private val arrowDwellStart: MutableState<Long?>,
    private val progress: MutableState<Float>,
    private val fingerTrace: MutableState<List<Offset>>,
    private val validated: MutableState<Set<Petal>>,
    private val isEN: Boolean,
    private val bands: MutableState<List<PetalOption>>,
    private val places: MutableState<List<PetalOption>>,
    private val scrollOffsets: MutableState<Map<Petal, Float>>,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture runs this block once per gesture, so a down outside the center simply
     * returns and the next press starts fresh.
     */
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        // With requireUnconsumed = false, a down already consumed by another handler can still
        // start a gesture here.
        val down = awaitFirstDown(requireUnconsumed = false)
        val pos = down.position
        // Comparing squared values avoids a square root; center (100,100), radius 50 and a down at
        // (130,140) give 900+1600=2500, equal to 2500, so the boundary counts as inside.
        val distSqFromCenter =
            (pos.x - centerPx.x) * (pos.x - centerPx.x) +
                (pos.y - centerPx.y) * (pos.y - centerPx.y)
        if (distSqFromCenter <= centerRadiusPx * centerRadiusPx) {
            isPressing.value = true
            activePetal.value = null
            do {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // Only the first pointer is followed; an event with no changes ends the loop
                // without the reset below.
                val change = event.changes.firstOrNull() ?: break
                // On release, every shared holder returns to its idle value, including progress
                // and the trace.
                if (!change.pressed) {
                    isPressing.value = false
                    activePetal.value = null
                    hoveredOption.value = null
                    hoveredArrow.value = null
                    dwellStart.value = null
                    arrowDwellStart.value = null
                    progress.value = 0f
                    fingerTrace.value = emptyList()
                    break
                }
                val p = change.position
                val last = fingerTrace.value.lastOrNull()
                // 36 is a squared distance, so a point is appended only after the finger moves at
                // least 6 px from the last stored one; the first point is always stored.
                if (last == null || (p.x - last.x) * (p.x - last.x) + (p.y - last.y) * (p.y - last.y) >= 36f)
                    fingerTrace.value = fingerTrace.value + p
                val currentActive = activePetal.value

                // An active, not yet validated petal shows its option list
                if (currentActive != null && currentActive !in validated.value) {
                    val listCenter = listCenterFor(currentActive, boardPx, petalDistPx, activePetalRadiusPx)
                    val options = optionsFor(isEN, bands.value, places.value, currentActive)
                    // A petal with no stored scroll offset is treated as unscrolled.
                    val scrollY = scrollOffsets.value[currentActive] ?: 0f
                    val hit = hitInList(p, currentActive, options, scrollY, listCenter, listWPx, itemHPx, arrowHPx)
                    if (hit.option != null) {
                        // Hovering on an option
                        if (hoveredOption.value?.id != hit.option.id) {
                            hoveredOption.value = hit.option
                            dwellStart.value = System.currentTimeMillis()
                        }
                        // Hovering an option clears the arrow state and the reverse, so at most
                        // one dwell start is set at a time.
                        hoveredArrow.value = null; arrowDwellStart.value = null
                    } else if (hit.arrow != null) {
                        // Hovering on a scroll arrow
                        if (hoveredArrow.value != hit.arrow) {
                            hoveredArrow.value = hit.arrow; arrowDwellStart.value = System.currentTimeMillis()
                        }
                        hoveredOption.value = null; dwellStart.value = null
                    } else {
                        hoveredOption.value = null; hoveredArrow.value = null
                        dwellStart.value = null; arrowDwellStart.value = null
                    }
                    // Inside the dead zone, continue skips the petal lookup below, so the active
                    // petal and its list stay open while the finger is over them.
                    if (isInDeadZone(p, currentActive, boardPx, petalDistPx, activePetalRadiusPx, deadZonePx))
                        continue
                }

                // Otherwise activate the non-validated petal under the finger
                val petalUnderFinger = petalAt(
                    p, centerPx, centerRadiusPx
                )?.takeIf { it !in validated.value }
                if (petalUnderFinger != activePetal.value) activePetal.value = petalUnderFinger
            } while (true)
        }
    }
}
