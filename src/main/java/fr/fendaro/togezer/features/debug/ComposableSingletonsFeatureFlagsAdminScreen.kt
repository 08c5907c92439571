/*
 * Holds fixed composable lambdas for a feature-flags admin screen: a two-line title, close and
 * reset icons, three section headers for a lazy list, a bottom spacer, and the texts of a reset
 * confirmation dialog. Each lambda is built once as a private field and exposed through a
 * read-only getter, so callers receive the same instance on every access. Lambdas with a
 * LazyItemScope receiver run as lazy-list item content, and those with a RowScope receiver run
 * inside row-scoped slots. The section headers delegate their rendering to SectionHeader, passing
 * a title, a subtitle and an accent colour.
 */
package fr.fendaro.togezer.features.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

/** Shared composable lambdas used by the feature flags admin screen. */
internal object ComposableSingletonsFeatureFlagsAdminScreenKt {
  /**
   * Stacks a bold 16sp heading over an 11sp subtitle drawn at half opacity, aligned top-start.
   */
  private val _featureFlagsTitle: @Composable () -> Unit = { ->
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(text = "Feature flags", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)

      Text(text = "Debug / rollout progressif", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
    }
  }

  /**
   * Uses the same tint value as the kill-switch header accent and the dialog's Reset label, so all
   * three must change together to keep matching.
   */
  private val _resetIcon: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Default.Restore, contentDescription = "Reset tous les flags", tint = Color(4294929259))
  }

  private val _closeIcon: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Default.Close, contentDescription = "Fermer", tint = Color.White.copy(alpha = 0.7f))
  }

  /**
   * Unlike the two headers that follow, this one has no leading Spacer.
   */
  private val _killSwitchesHeader: @Composable LazyItemScope. () -> Unit = { ->
    SectionHeader(title = "\uD83D\uDED1 KILL-SWITCHES", subtitle = "Coupent des features de production en cas d'incident. Par defaut ON.", accentColor = Color(4294929259))
  }

  /**
   * The 8dp Spacer puts a gap above this header.
   */
  private val _sprintAHeader: @Composable LazyItemScope. () -> Unit = { ->
    Spacer(Modifier.height(8.dp))
    SectionHeader(title = "\uD83D\uDE80 SPRINT A - LIVREES 3 SEPT 2026", subtitle = "Sockets pretes cote code, activer une par une pour rollout controle.", accentColor = TogezerMint)
  }

  private val _featuresNichesHeader: @Composable LazyItemScope. () -> Unit = { ->
    Spacer(Modifier.height(8.dp))
    SectionHeader(title = "\uD83E\uDDEA FEATURES NICHES EN ATTENTE", subtitle = "Composables existent mais pas encore branches dans un ecran hote.", accentColor = TogezerGold)
  }

  /**
   * Its only content is a 40dp Spacer, and its LazyItemScope receiver means it is emitted as a
   * lazy-list item.
   */
  private val _bottomSpacer: @Composable LazyItemScope. () -> Unit = { ->
    Spacer(Modifier.height(40.dp))
  }

  private val _resetTousLesFlagsTitle: @Composable () -> Unit = { ->
    Text("Reset tous les flags ?")
  }

  private val _resetTexteLabel: @Composable () -> Unit = { ->
    Text("Tous les flags reviendront a leur valeur par defaut. Continuer ?")
  }

  /**
   * Its colour matches the reset icon tint, which marks the confirming action.
   */
  private val _resetLabel: @Composable RowScope. () -> Unit = { ->
    Text("Reset", color = Color(4294929259))
  }

  private val _annulerLabel: @Composable RowScope. () -> Unit = { ->
    Text("Annuler")
  }

  /**
   * Each getter returns the stored field, so repeated reads give the same lambda instance instead
   * of building a new one.
   */
  val resetTousLesFlagsTitle: @Composable () -> Unit
    get() = _resetTousLesFlagsTitle

  val featuresNichesHeader: @Composable LazyItemScope. () -> Unit
    get() = _featuresNichesHeader

  val closeIcon: @Composable () -> Unit
    get() = _closeIcon

  val annulerLabel: @Composable RowScope. () -> Unit
    get() = _annulerLabel

  val resetTexteLabel: @Composable () -> Unit
    get() = _resetTexteLabel

  val featureFlagsTitle: @Composable () -> Unit
    get() = _featureFlagsTitle

  val killSwitchesHeader: @Composable LazyItemScope. () -> Unit
    get() = _killSwitchesHeader

  val resetLabel: @Composable RowScope. () -> Unit
    get() = _resetLabel

  val sprintAHeader: @Composable LazyItemScope. () -> Unit
    get() = _sprintAHeader

  val resetIcon: @Composable () -> Unit
    get() = _resetIcon

  val bottomSpacer: @Composable LazyItemScope. () -> Unit
    get() = _bottomSpacer
}
