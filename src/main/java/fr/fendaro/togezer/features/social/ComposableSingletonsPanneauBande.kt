/*
 * Holds reusable composable lambdas that draw the fixed labels and icons of a band panel:
 * text-only button labels, icon-only glyphs with a spoken description, and icon-plus-text row
 * labels. Each value is built once by composableLambdaInstance and then called with a Composer and
 * a changed bit mask. Every body follows the same order: record source information, decide whether
 * to run or skip, open a trace span only while tracing is active, emit the UI inside
 * composer.compose, and close the span under the same check. The fields are read-only, and strings
 * are read from resources each time a body runs.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import fr.fendaro.togezer.ui.components.compose

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/** Shared composable lambdas (button labels and icons) used by the band panel. */
@Suppress("ktlint")
object ComposableSingletonsPanneauBande {
  /**
   * Label with no receiver, so its changed mask is tested against 0x3. It shows the longer
   * leave-text string, not the short leave label that quitterLabel uses.
   */
  internal val quitterTexteLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(708393305, false) { composer: Composer, changed: Int ->
      sourceInformation(composer, "C251@11656L52,251@11651L58:PanneauBande.kt#dpbpzm")
      // Runs the body unless the changed bits mark the call as unchanged and the composer allows
      // skipping. For changed = 2, 2 and 0x3 = 2, so the first argument is false and the group may
      // be skipped. For changed = 3, the result is 3, which differs from 2, so the body runs.
      if (composer.shouldExecute((changed and 0x3) != 2, changed and 1)) {
          // Tracing is optional, so the span is opened only while a trace is recording. It is
          // keyed by the same integer that was given to composableLambdaInstance.
          if (isTraceInProgress()) {
              traceEventStart(708393305, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$708393305.<anonymous> (PanneauBande.kt:251)")
          }

          composer.compose {
          Text(stringResource(R.string.panneau_bande_quitter_texte))
          }
          // Checked again rather than assumed, so a span is closed only under the same condition
          // that opened it.
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          // The skipped branch must still move the composer past this group, or later groups would
          // fall out of step with the previous composition.
          composer.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>

  /**
   * Row-scoped label, usable as the content of a button row. It draws the short leave text in the
   * theme's Error colour to mark a destructive action.
   */
  internal val quitterLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-308420399, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C271@12874L46,271@12869L67:PanneauBande.kt#dpbpzm")
      // With a RowScope receiver the mask widens to 0x11. For changed = 16, 16 and 0x11 = 16,
      // which permits skipping. For changed = 17, the result is 17, not 16, so the body runs.
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(-308420399, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$-308420399.<anonymous> (PanneauBande.kt:271)")
          }

          composer.compose {
          Text(stringResource(R.string.panneau_bande_quitter), color = Error)
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Cancel label for the leave confirmation. It shares the generic cancel string with
   * cancelDissolutionLabel but is a separate instance with its own key.
   */
  internal val cancelQuitterLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(77442003, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C274@13057L31,274@13052L37:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(77442003, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$77442003.<anonymous> (PanneauBande.kt:274)")
          }

          composer.compose {
          Text(stringResource(R.string.cancel))
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Acknowledgement label for a departure outcome. Its text is a literal rather than a string
   * resource, so it reads the same in every locale.
   */
  internal val okIssueDepartLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-475484128, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C283@13393L10:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(-475484128, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$-475484128.<anonymous> (PanneauBande.kt:283)")
          }

          composer.compose {
          Text("OK")
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Icon-only glyph for the write action. No text sits beside it, so the string resource is passed
   * as the content description and accessibility services can still announce it.
   */
  internal val ecrireIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-110259972, false) { composer: Composer, changed: Int ->
      sourceInformation(composer, "C420@19564L45,420@19512L181:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x3) != 2, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(-110259972, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$-110259972.<anonymous> (PanneauBande.kt:420)")
          }

          composer.compose {
          // The 17 dp size and mint at 80 percent alpha make it a softer mark than the
          // full-strength mint used in ecrireLabel.
          Icon(
              Icons.Default.ChatBubble, stringResource(R.string.panneau_bande_ecrire), Modifier.size(Dp(17.0f)), TogezerMint.copy(alpha = 0.8f)
          )
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>

  /**
   * Icon-only leave glyph, tinted Error at 70 percent alpha, with the leave string as its spoken
   * description.
   */
  internal val quitterIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(1693991475, false) { composer: Composer, changed: Int ->
      sourceInformation(composer, "C433@20218L46,432@20150L192:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x3) != 2, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(1693991475, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$1693991475.<anonymous> (PanneauBande.kt:432)")
          }

          composer.compose {
          Icon(
              Icons.Default.Logout, stringResource(R.string.panneau_bande_quitter), Modifier.size(Dp(17.0f)), Error.copy(alpha = 0.7f)
          )
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>

  /**
   * Icon-only remove glyph with the same size and tint as quitterIcon, so both destructive actions
   * look alike. It announces the remove string.
   */
  internal val retirerIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-785488332, false) { composer: Composer, changed: Int ->
      sourceInformation(composer, "C445@20772L46,444@20698L198:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x3) != 2, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(-785488332, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$-785488332.<anonymous> (PanneauBande.kt:444)")
          }

          composer.compose {
          Icon(
              Icons.Default.RemoveCircle, stringResource(R.string.panneau_bande_retirer), Modifier.size(Dp(17.0f)), Error.copy(alpha = 0.7f)
          )
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>

  /**
   * Row label that pairs the chat icon with the write text, both in full mint, with the text
   * semi-bold.
   */
  internal val ecrireLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-734403860, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C493@22687L89,494@22793L28,495@22843L45,495@22838L106:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(-734403860, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$-734403860.<anonymous> (PanneauBande.kt:493)")
          }

          composer.compose {
          // The description is null because the Text that follows already names the action; giving
          // both would have it announced twice.
          Icon(
              Icons.Default.ChatBubble, null, Modifier.size(Dp(17.0f)), TogezerMint
          )
          // An 8 dp gap between icon and text; renommerLabel and inviterLabel use 16 dp icons with
          // a 6 dp gap instead.
          Spacer(Modifier.width(Dp(8.0f)))
          Text(stringResource(R.string.panneau_bande_ecrire), color = TogezerMint, fontWeight = FontWeight.SemiBold)
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Muted row label for renaming. Icon and text both use OnSurfaceMuted at normal weight, so it
   * stands back from the mint actions.
   */
  internal val renommerLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1461552089, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C517@23820L86,518@23919L28,519@23965L47,519@23960L77:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(1461552089, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$1461552089.<anonymous> (PanneauBande.kt:517)")
          }

          composer.compose {
          Icon(
              Icons.Default.Edit, null, Modifier.size(Dp(16.0f)), OnSurfaceMuted
          )
          Spacer(Modifier.width(Dp(6.0f)))
          Text(stringResource(R.string.panneau_bande_renommer), color = OnSurfaceMuted)
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Invite row label in mint with semi-bold text. It matches ecrireLabel's emphasis but uses the
   * smaller 16 dp icon and a 6 dp gap.
   */
  internal val inviterLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-13983856, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C525@24346L88,526@24447L28,527@24493L46,527@24488L107:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(-13983856, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$-13983856.<anonymous> (PanneauBande.kt:525)")
          }

          composer.compose {
          Icon(
              Icons.Default.PersonAdd, null, Modifier.size(Dp(16.0f)), TogezerMint
          )
          Spacer(Modifier.width(Dp(6.0f)))
          Text(stringResource(R.string.panneau_bande_inviter), color = TogezerMint, fontWeight = FontWeight.SemiBold)
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Acknowledgement label for a dissolution outcome. It shows the same literal as
   * okIssueDepartLabel but is kept as its own instance with its own key.
   */
  internal val okIssueDissolutionLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(584582651, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C563@26303L10:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(584582651, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$584582651.<anonymous> (PanneauBande.kt:563)")
          }

          composer.compose {
          Text("OK")
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Cancel label for the dissolution confirmation, drawn in the default text colour, unlike the
   * Error-tinted quitterLabel.
   */
  internal val cancelDissolutionLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1607371112, false) { rowScope: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C612@28770L31,612@28765L37:PanneauBande.kt#dpbpzm")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(1607371112, changed, -1, "fr.fendaro.togezer.features.social.ComposableSingletons\$PanneauBandeKt.lambda\$1607371112.<anonymous> (PanneauBande.kt:612)")
          }

          composer.compose {
          Text(stringResource(R.string.cancel))
          }
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          composer.skipToGroupEnd()
      }
  } as Function3<RowScope, Composer, Int, Unit>
}
