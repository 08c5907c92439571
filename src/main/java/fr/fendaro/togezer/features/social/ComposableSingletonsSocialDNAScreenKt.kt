/*
 * Holds five composable lambdas for the social DNA screen, each created once with the object: a
 * title row, a back arrow, and three bodies with a LazyItemScope receiver that each show one
 * EmptyState. Every lambda records source information, then uses its change flags and the composer
 * to choose between running its body and skipping to the group end. It emits trace events only
 * while tracing is active. The title is the one member that reads a string resource and lays out
 * several children.
 */
@file:Suppress("KotlinRedundantDiagnosticSuppress")

package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.components.FonctionAide
import fr.fendaro.togezer.ui.components.InfoFonction
import fr.fendaro.togezer.ui.components.compose

// Shared, state-free composable lambdas used by the social DNA screen.
internal object ComposableSingletonsSocialDNAScreenKt {
  /**
   * Its key is repeated in traceEventStart below; keep the two equal when editing.
   */
  internal val adnNomTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1894889908, false) { composer: Composer, it: Int ->
    sourceInformation(composer, "C128@5720L367:SocialDNAScreen.kt#dpbpzm")
    if (composer.shouldExecute(it and 0b0011 !=
          0b0010, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1894889908, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$SocialDNAScreenKt.lambda$-1894889908.<anonymous> (SocialDNAScreen.kt:128)")
      }
      // A vertically centred Row keeps the title text and the info control on one line.
      composer.compose { Row(verticalAlignment = Alignment.CenterVertically) {
        // This marker is closed by sourceInformationMarkerEnd at the end of the Row lambda, so any
        // early exit added inside must still reach that call.
        sourceInformationMarkerStart(composer, 994480560,
            "C129@5811L42,129@5798L86,130@5946L119:SocialDNAScreen.kt#dpbpzm")
        // stringResource is read each time this body runs, so the emoji prefix is joined to the
        // resource's text for the current configuration.
        Text(
          text = "🧬 ${stringResource(R.string.glossaire_adn_nom)}",
          fontWeight = FontWeight.Bold,
          modifier = Modifier,
        )
        // Coming after the Text, this call follows it in the Row's order.
        InfoFonction(
          fonction = FonctionAide.ADN_SOCIAL,
          taille = 17.sp,
        )
        sourceInformationMarkerEnd(composer)
      } }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val retourLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1070932396, false) { composer: Composer, it: Int ->
    sourceInformation(composer, "C134@6176L27:SocialDNAScreen.kt#dpbpzm")
    // Read as (it and 0b0011) != 0b0010: it = 0b0010 gives false and lets the composer skip, while
    // any other low pair, such as 0b0001, gives true.
    if (composer.shouldExecute(it and 0b0011 !=
          0b0010, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1070932396, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$SocialDNAScreenKt.lambda$1070932396.<anonymous> (SocialDNAScreen.kt:134)")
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
   * The LazyItemScope receiver is unused; its type lets the lambda serve as a lazy list item's
   * content.
   */
  internal val pasDeDonneesSocialesContent: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1702306265, false) { `$this$item`: LazyItemScope, composer: Composer,
      it: Int ->
    sourceInformation(composer, "C171@8082L86:SocialDNAScreen.kt#dpbpzm")
    // For it = 0b00010000 the masked value equals the pattern and the composer may skip; for it =
    // 0 or any it with bit 0b0001 set, the body runs.
    if (composer.shouldExecute(it and 0b00010001 !=
          0b00010000, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1702306265, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$SocialDNAScreenKt.lambda$1702306265.<anonymous> (SocialDNAScreen.kt:171)")
      }
      // The arguments are positional, so their order must match EmptyState's parameters.
      composer.compose { EmptyState("🧬", "Pas encore de données sociales", "Crée des événements et discute !") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val pasDeStreaksContent: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-343317872, false) { `$this$item`: LazyItemScope, composer: Composer,
      it: Int ->
    sourceInformation(composer, "C177@8427L66:SocialDNAScreen.kt#dpbpzm")
    if (composer.shouldExecute(it and 0b00010001 !=
          0b00010000, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-343317872, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$SocialDNAScreenKt.lambda$-343317872.<anonymous> (SocialDNAScreen.kt:177)")
      }
      composer.compose { EmptyState("🔥", "Pas encore de streaks", "Discute chaque jour !") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Same shape as the two empty states above; only the emoji and the two texts differ.
   */
  internal val pasDeSuggestionsContent: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(882347921, false) { `$this$item`: LazyItemScope, composer: Composer,
      it: Int ->
    sourceInformation(composer, "C192@9520L72:SocialDNAScreen.kt#dpbpzm")
    if (composer.shouldExecute(it and 0b00010001 !=
          0b00010000, it and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(882347921, it, -1,
            "fr.fendaro.togezer.features.social.ComposableSingletons\$SocialDNAScreenKt.lambda$882347921.<anonymous> (SocialDNAScreen.kt:192)")
      }
      composer.compose { EmptyState("💡", "Pas de suggestions", "Sélectionne un type d'activité") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping leaves the EmptyState already emitted for this item in place.
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>
}
