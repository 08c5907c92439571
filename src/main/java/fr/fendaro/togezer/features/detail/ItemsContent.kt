/*
 * Renders each lazy-list item as a rounded, translucent yellow chip that shows an unassigned name.
 * Tapping the chip places that name in a room. ItemsContent reads the name by index, remembers an
 * AssignToFirstFreeRoom handler for it, and passes UnassignedChipLabel to a Surface as its
 * content. The handler rewrites both shared states together.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.components.compose

/**
 * Draws one clickable chip per unassigned name; tapping it moves that name into a room.
 * (The composer parameters are not named `$composer`: the Compose compiler takes a function with
 * such a parameter for a composable and lowers it a second time.)
 */
class ItemsContent(
  internal val items: List<String>,
  internal val roomsState: MutableState<List<SleepingRoom>>,
  internal val unassignedState: MutableState<List<String>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override operator fun invoke(
    it: LazyItemScope,
    index: Int,
    composer: Composer,
    `$changed`: Int,
  ) {
    var `$dirty` = `$changed`
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Bits 1–2 describe `it`: when the caller left them zero, the composer is asked, and 0b100
    // (changed) or 0b010 (same) is recorded.
    if (`$changed` and 0b0110 == 0) `$dirty` = `$changed` or if (composer.changed(it)) 0b0100 else 0b0010
    // The same scheme applies to index in bits 4–5, giving 0b100000 or 0b010000.
    if (`$changed` and 0b110000 == 0) `$dirty` = `$dirty` or if (composer.changed(index)) 0b100000 else 0b010000
    // The body can be skipped only when bits 1, 4 and 7 are set and bit 0 is clear; bit 0 goes to
    // shouldExecute as the force flag.
    if (composer.shouldExecute(`$dirty` and 0b10010011 != 0b10010010, `$dirty` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws if index is outside items, so the lazy list's item count must match this list.
      val name = items[index]
      composer.startReplaceGroup(639315270)
      sourceInformation(composer, "CN(name)*194@9714L449,200@10165L177,194@9613L729:AndroidEventFeatures.kt#ky7asu")
      val shape = RoundedCornerShape(20.dp)
      val color = Yellow.copy(alpha = 0.15f)
      val modifier: Modifier = Modifier
      sourceInformationMarkerStart(composer, -117921307, "CC(remember):AndroidEventFeatures.kt#9igjgp")
      // The handler is rebuilt only on first composition or when the name at this position
      // changes, so the clickable modifier gets the same instance across recompositions.
      val changed = composer.changed(name)
      var remembered = composer.rememberedValue()
      if (changed || remembered === Composer.Empty) {
        remembered = AssignToFirstFreeRoom(roomsState, name, unassignedState)
        composer.updateRememberedValue(remembered)
      }
      // rememberedValue returns Any?, so the stored handler is cast back to its function type.
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      composer.compose {
      Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = shape,
        color = color,
        content = rememberComposableLambda(-1568006455, true, UnassignedChipLabel(name)) as @Composable () -> Unit,
      )
      }
      // Closes the group opened before the chip; the start and end calls must stay paired.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}

// Moves the name into the first room that still has a free place, if any.
class AssignToFirstFreeRoom(
  internal val roomsState: MutableState<List<SleepingRoom>>,
  internal val name: String,
  internal val unassignedState: MutableState<List<String>>,
) : () -> Unit {
  override fun invoke() {
    var slot = -1
    // Rooms are scanned in order, stopping at the first with fewer names than capacity; for
    // example, capacities [2, 1] with 2 and 0 assigned pick index 1.
    for (i in roomsState.value.indices) {
      val r = roomsState.value[i]
      if (r.assignedNames.size < r.capacity) {
        slot = i
        break
      }
    }
    // When no room has a free place, nothing changes and the name stays unassigned.
    if (slot >= 0) {
      // Builds new lists and a copied room instead of editing the held ones, so each state
      // receives a fresh value.
      roomsState.value = roomsState.value.toMutableList().also { list ->
        val room = list[slot]
        list[slot] = room.copy(assignedNames = room.assignedNames.toMutableList().apply { add(name) })
      }
      // remove drops only the first equal entry, so a duplicated name leaves one copy behind.
      unassignedState.value = unassignedState.value.toMutableList().also { it.remove(name) }
    }
  }
}

// Label shown inside an unassigned person's chip.
class UnassignedChipLabel(internal val name: String) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, `$changed`: Int) {
    sourceInformation(composer, "C201@10191L129:AndroidEventFeatures.kt#ky7asu")
    // Runs unless the low bits report the name unchanged and the call is not forced.
    if (composer.shouldExecute(`$changed` and 0b11 != 0b10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          -1568006455, `$changed`, -1,
          "fr.fendaro.togezer.features.detail.SleepingArrangementFullScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AndroidEventFeatures.kt:201)",
        )
      }
      composer.compose {
      Text(
        text = name,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Yellow,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
      )
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
