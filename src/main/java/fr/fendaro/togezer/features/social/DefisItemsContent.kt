/*
 * Draws one row of a lazy list from constructor-held data: invoke casts the item at the given
 * index to TGZChallenge, wraps it in a full-width rounded surface with a faint white tint and no
 * elevation or border, and passes it to DefisChallengeContent together with the shared state.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

// Renders one challenge row of the lazy list inside a rounded, translucent surface.
class DefisItemsContent(
    private val items: List<Any?>,
    private val uid: String,
    private val coroutineScope: CoroutineScope,
    private val db: FirebaseFirestore,
    private val loading: MutableState<out Any>,
    private val challenges: MutableState<out Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, and the cast throws if that item is not a TGZChallenge.
        val ch = items[index] as TGZChallenge
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = Color.White.copy(alpha = 0.04f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null,
        ) {
            // loading and challenges are forwarded as the same holders, so this row shares them
            // with whoever created this class.
            DefisChallengeContent(ch, uid, coroutineScope, db, loading, challenges)
        }
    }
}
