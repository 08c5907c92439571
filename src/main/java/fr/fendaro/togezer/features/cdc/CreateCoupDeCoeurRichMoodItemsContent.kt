/*
 * Draws one mood chip per index of an untyped array. The chip shows as selected when its mood
 * equals the shared selectedMood state, and the click handler writes back to that same state.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CreateCoupDeCoeurRichMoodItemsContent(
  private val items: Array<Any?>,
  private val selectedMood: MutableState<CDCMood?>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    // The cast fails if the entry is null or is not a CDCMood.
    val mood = items[index] as CDCMood
    // Tapping the selected mood again clears the selection.
    MoodChip(mood = mood, selected = selectedMood.value == mood, onClick = {
      selectedMood.value = if (selectedMood.value == mood) null else mood
    })
  }
}
