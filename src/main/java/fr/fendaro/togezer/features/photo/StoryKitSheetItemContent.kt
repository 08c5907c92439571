/*
 * Draws one theme chip per lazy-list index and, on tap, writes that chip's theme into the shared
 * selection state, so every chip reading it recomputes its selected flag; remember(theme) keeps
 * each click lambda across recompositions.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class StoryKitSheetItemContent(
    private val items: Array<Any>,
    private val selectedThemeState: MutableState<StoryKitTheme>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any entry that is not a StoryKitTheme throws ClassCastException here.
        val theme = items[index] as StoryKitTheme
        val selected = selectedThemeState.value == theme
        ThemeChip(
            theme = theme,
            selected = selected,
            onClick = remember(theme) {
                {
                    selectedThemeState.value = theme
                }
            },
        )
    }
}
