/*
 * Turns taps on the wall canvas into new elements: each tap position is divided by the canvas size
 * read at tap time, clamped to 0..1, and passed to addElement with the user, database, band and
 * the current tool, emoji, text and color selections.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.google.firebase.firestore.FirebaseFirestore

internal class LivingWallTapHandler(
    private val canvasSize: MutableState<IntSize>,
    private val uid: String,
    private val myName: String,
    private val db: FirebaseFirestore,
    private val bandId: String,
    private val selectedTool: MutableState<String>,
    private val selectedEmoji: MutableState<String>,
    private val textInput: MutableState<String>,
    private val selectedColor: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // For example, a tap at x 150 on a 300-pixel-wide canvas gives nx 0.5, and a tap past the
        // right edge is clamped to 1.
        detectTapGestures(onTap = { offset ->
            val nx = offset.x / canvasSize.value.width
            val ny = offset.y / canvasSize.value.height
            addElement(
                uid,
                myName,
                db,
                bandId,
                selectedTool,
                selectedEmoji,
                textInput,
                selectedColor,
                nx.coerceIn(0f, 1f),
                ny.coerceIn(0f, 1f),
            )
        })
    }
}
