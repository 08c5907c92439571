package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerMint

// Item renderer pour la brand-list : une carte cliquable par brand,
// mise en avant quand elle est sélectionnée.
private class BrandItemContent(
    private val items: List<TilloBrand>,
    private val selectedBrandState: MutableState<TilloBrand?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val issuingState: MutableState<Boolean>,
    private val errorMsgState: MutableState<String?>,
    private val issuedCodeState: MutableState<CodeTillo?>,
) {
    @Composable
    operator fun invoke(scopeItem: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // index must be a valid position in items; an out-of-range index throws.
        val b = items[index]
        // Selection is compared with ==, so the equals of TilloBrand decides which card is
        // highlighted.
        val selected = selectedBrandState.value == b
        val shape = RoundedCornerShape(14.dp)
        // Selected cards get a slightly stronger white tint, 0.08 alpha against 0.04.
        val bg = Color.White.copy(alpha = if (selected) 0.08f else 0.04f)
        // A null border draws no outline, so only the selected card shows the mint stroke.
        val borderMod = if (selected) BorderStroke(1.5.dp, TogezerMint.copy(alpha = 0.5f)) else null
        // remember par (selected, b) — le lambda skippable est ainsi
        // préservé tant que sélection et brand restent stables. Évite
        // d'allouer un lambda frais à chaque recompose.
        val onSelect: () -> Unit = remember(selected, b) {
            brandSelectAction(selected, b, selectedBrandState)
        }
        androidx.compose.material3.Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
            shape = shape, color = bg, border = borderMod,
        ) {
            // The body receives the shared issuing, error and code states, so every card writes to
            // the same state holders.
            brandItemBody(b, selected, scope, issuingState, errorMsgState, issuedCodeState)
        }
    }
}

/** Les cartes de la liste des marques, une par [items], pour `items(count) { ... }`. */
internal fun brandItems(
    items: List<TilloBrand>,
    selectedBrandState: MutableState<TilloBrand?>,
    scope: kotlinx.coroutines.CoroutineScope,
    issuingState: MutableState<Boolean>,
    errorMsgState: MutableState<String?>,
    issuedCodeState: MutableState<CodeTillo?>,
): @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    val content = BrandItemContent(items, selectedBrandState, scope, issuingState, errorMsgState, issuedCodeState)
    return { index -> content(this, index) }
}
