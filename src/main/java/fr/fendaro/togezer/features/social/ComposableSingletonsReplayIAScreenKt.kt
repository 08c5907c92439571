/*
 * Holds four composable lambdas, each created once with the object, that draw one fixed Text
 * apiece: a bold title, a back arrow, and two bold labels whose RowScope receiver fits them into
 * button content. Each lambda records its source information, then uses its change flags and the
 * composer to choose between running its body and skipping to the group end. Only while a trace is
 * active does it wrap the Text in a trace event.
 */
@file:Suppress("KotlinRedundantDiagnosticSuppress")

package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.components.compose

// Shared, state-free composable lambdas used by the Replay IA screen.
internal object ComposableSingletonsReplayIAScreenKt {
  /**
   * The integer key passed here is repeated in traceEventStart below, so changing one means
   * changing both.
   */
  internal val replayIaTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(-1155238213,
      false) { composer: Composer, it: Int ->
    sourceInformation(composer, "C123@5020L50:ReplayIAScreen.kt#dpbpzm")
    // Infix and binds tighter than !=, so this is (it and 0b0011) != 0b0010: it = 0b0010 gives
    // false and leaves the choice to the composer, while it = 0b0011 gives true and forces the
    // body.
    if (composer.shouldExecute(it and 0b0011 !=
          0b0010, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1155238213, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$ReplayIAScreenKt.lambda$-1155238213.<anonymous> (ReplayIAScreen.kt:123)")
      }
      composer.compose { Text(
        text = "\uD83C\uDFAC Replay IA",
        fontWeight = FontWeight.Bold,
      ) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val retourLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1212384741,
      false) { composer: Composer, it: Int ->
    sourceInformation(composer, "C124@5143L27:ReplayIAScreen.kt#dpbpzm")
    if (composer.shouldExecute(it and 0b0011 !=
          0b0010, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1212384741, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$ReplayIAScreenKt.lambda$-1212384741.<anonymous> (ReplayIAScreen.kt:124)")
      }
      composer.compose { Text(
        text = "←",
        fontSize = 18.sp,
      ) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * The RowScope receiver goes unused in the body; it shapes the type so the lambda can serve as
   * row-scoped content.
   */
  internal val lancerLeReplayLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(969340402, false) { `$this$Button`: RowScope, composer: Composer, it:
      Int ->
    sourceInformation(composer, "C255@12951L75:ReplayIAScreen.kt#dpbpzm")
    // The wider mask also tests bit 0b00010000: it = 0b00010000 gives false so the composer may
    // skip, while it = 0b00010001 or it = 0 gives true and the body runs.
    if (composer.shouldExecute(it and 0b00010001 !=
          0b00010000, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(969340402, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$ReplayIAScreenKt.lambda$969340402.<anonymous> (ReplayIAScreen.kt:255)")
      }
      composer.compose { Text(
        text = "▶️ Lancer le Replay",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
      ) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val partagerLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1548548588, false) { `$this$Button`: RowScope, composer:
      Composer, it: Int ->
    sourceInformation(composer, "C272@13994L49:ReplayIAScreen.kt#dpbpzm")
    if (composer.shouldExecute(it and 0b00010001 !=
          0b00010000, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1548548588, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$ReplayIAScreenKt.lambda$1548548588.<anonymous> (ReplayIAScreen.kt:272)")
      }
      composer.compose { Text(
        text = "📤 Partager",
        fontWeight = FontWeight.Bold,
      ) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping leaves the Text already emitted for this group in place.
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
