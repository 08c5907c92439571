/*
 * Applies pan, pinch and rotate gestures to an overlay. Each event updates the Compose states so
 * the overlay recomposes, then copies the values into the item so it keeps the latest transform.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class OverlayViewGestureHandler(
    private val item: PhotoOverlayItem,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
    private val scale: MutableState<Float>,
    private val rotation: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, rotationDelta ->
            offsetX.value += pan.x
            offsetY.value += pan.y
            // Zoom multiplies the scale, which is clamped to 0.3–5; for example, 4 times a zoom of
            // 1.5 gives 6, which is stored as 5.
            scale.value = (scale.value * zoom).coerceIn(0.3f, 5f)
            rotation.value += rotationDelta
            item.offsetX = offsetX.value
            item.offsetY = offsetY.value
            item.scale = scale.value
            item.rotationDeg = rotation.value
        }
    }
}
