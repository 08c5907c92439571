/*
 * Holds ready-made composable lambdas (icons, button and field labels, a hint, a badge and a
 * spacer) that screens pass into Compose slot parameters instead of writing them inline. Each is a
 * val inside a nested object, so each lambda is built once, on first use, and the same instance is
 * passed on every recomposition. Lambdas typed with a RowScope or LazyItemScope receiver fit only
 * slots that expect that scope, such as button content or lazy list items. They share no state and
 * need no call order.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Lambdas composables partagées des écrans de détail.
 */
public object ComposableSingletonsKt {


  /**
   * Both close-icon values draw the same Close icon in white at half opacity, so either gives the
   * same result. The content descriptions and label texts are French, and they are read out by
   * accessibility services. The add icon takes its tint from Teal, while the button and cancel
   * texts are RowScope lambdas for button content slots.
   */
  public object AndroidEventFeaturesKt {
    /**
     * Close icon, muted white
     */
    internal val closeIconMutedLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Fermer",
        tint = Color.White.copy(alpha = 0.5f)
      )
    }

    /**
     * Close icon
     */
    internal val closeIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Fermer",
        tint = Color.White.copy(alpha = 0.5f)
      )
    }

    /**
     * Add icon
     */
    internal val addIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Ajouter",
        tint = Teal
      )
    }

    /**
     * Add button text
     */
    internal val addButtonTextLambda: @Composable RowScope.() -> Unit = {
      Text(text = "Ajouter", fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Cancel text
     */
    internal val cancelButtonTextLambda: @Composable RowScope.() -> Unit = {
      Text(text = "Annuler", color = Color.White.copy(alpha = 0.5f))
    }

    /**
     * Add room title
     */
    internal val priceTitleLambda: @Composable () -> Unit = {
      Text(text = "Ajouter une pièce", color = Color.White, fontWeight = FontWeight.Black)
    }

    /**
     * Name label
     */
    internal val nameLabelLambda: @Composable () -> Unit = {
      Text("Nom")
    }

    /**
     * Capacity
     */
    internal val capacityLabelLambda: @Composable () -> Unit = {
      Text("Capacité")
    }
  }

  /**
   * The close icon and the hint both use the theme's OnSurfaceMuted colour, and the hint dims it
   * further to 60% alpha at 13 sp. The badge is a small 9 sp bold mint label with 6 dp horizontal
   * and 2 dp vertical padding.
   */
  public object BandAvailabilityScreenKt {
    /**
     * Close
     */
    internal val closeIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Fermer",
        tint = OnSurfaceMuted
      )
    }

    /**
     * Hint
     */
    internal val availabilityHintLambda: @Composable LazyItemScope.() -> Unit = {
      Text(
          text = 
            "Indique tes disponibilités pour que ta bande sache quand tu es libre.",
          color = OnSurfaceMuted.copy(alpha = 0.6f),
          fontSize = 13.sp
        )
    }

    /**
     * Best badge
     */
    internal val bestBadgeLambda: @Composable () -> Unit = {
      Text(
        text = "⭐ Meilleur",
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        color = TogezerMint,
        modifier = Modifier
            .padding(horizontal = 6.dp, vertical = 2.dp)
      )
    }

    /**
     * Adds a fixed 16 dp vertical gap when used as the content of a lazy list item. Its
     * LazyItemScope receiver lets it be passed straight to item content.
     */
    internal val spacerLambda: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(16.dp))
    }
  }
}
