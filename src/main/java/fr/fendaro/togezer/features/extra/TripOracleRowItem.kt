/*
 * Draws one message row of a lazy list from a role and text pair. The text sits in a bubble whose
 * side and tint depend on whether the role is "user".
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TripOracleRowItem(private val items: List<Pair<String, String>>) {
    @Composable
    operator fun LazyItemScope.invoke(it: Int) { val (role, text) = items[it]
                                // The match is exact and case-sensitive, so any other role,
                                // including "User", takes the non-user side and color.
                                val isUser = role == "user"
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                                    // Width is capped at 280dp so long text wraps instead of
                                    // spanning the row. User bubbles use V at 25% alpha, and
                                    // others use Surface.
                                    Surface(
                                        modifier = Modifier.widthIn(max = 280.dp),
                                        shape = RoundedCornerShape(16.dp),
                                        color = if (isUser) V.copy(alpha = 0.25f) else Surface
                                    ) { TripOracleBubble(text = text) }
                                } }
}
