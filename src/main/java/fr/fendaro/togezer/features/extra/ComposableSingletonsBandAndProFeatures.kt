/*
 * Keeps composable lambdas for the weekend mood and time capsule screens: bold titles, back-arrow
 * icons tinted with the theme's OnSurfaceMuted color, and a large centered pill emoji.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

internal object ComposableSingletonsBandAndProFeatures {
  val moodDuWeekendTitle: @Composable () -> Unit = { ->
    Text(text = "💭 Mood du weekend", fontWeight = FontWeight.Bold)
  }

  /**
   * Same icon, description and tint as retourCapsuleIcon.
   */
  val retourMoodIcon: @Composable () -> Unit = { ->
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = "Retour",
      tint = OnSurfaceMuted
    )
  }

  val capsuleTemporelleTitle: @Composable () -> Unit = { ->
    Text(text = "💊 Capsule temporelle", fontWeight = FontWeight.Bold)
  }

  val retourCapsuleIcon: @Composable () -> Unit = { ->
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = "Retour",
      tint = OnSurfaceMuted
    )
  }

  /**
   * Runs as a lazy list item. fillMaxWidth gives the text the item's full width, so
   * TextAlign.Center centers the 64 sp emoji across the row rather than within the emoji's own
   * bounds.
   */
  val capsuleEmojiLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "💊",
      modifier = Modifier.fillMaxWidth(),
      fontSize = 64.sp,
      textAlign = TextAlign.Center
    )
  }
}
