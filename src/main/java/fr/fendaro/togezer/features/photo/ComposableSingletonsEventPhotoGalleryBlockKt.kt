/*
 * Holds ready-made composable lambdas for the photo gallery block: an edit badge, edit and delete
 * labels with their icons, and a close icon and label. Each is a property of a singleton object,
 * so every access returns the same lambda instance instead of building a new one on each
 * recomposition. The delete label and delete icon use the same colour literal, so the pair always
 * renders in one matching tint.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerMint

internal object ComposableSingletonsEventPhotoGalleryBlockKt {
  /**
   * The modifier order matters: size fixes a 16dp box, background paints a circle of black at 40%
   * alpha across it, and padding then insets the glyph by 3dp on each side, so the icon draws in
   * 10dp inside a 16dp disc.
   */
  val optionsIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Options",
      modifier = Modifier.size(16.dp)
          .background(Color.Black.copy(alpha = 0.4f), CircleShape).padding(3.dp),
      tint = Color.White,
    )
  }

  val editerLabel: @Composable () -> Unit = @Composable {
    Text("Éditer")
  }

  val editIcon: @Composable () -> Unit = @Composable {
    // With a null content description, accessibility services treat this icon as decorative.
    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
  }

  val supprimerLabel: @Composable () -> Unit = @Composable {
    Text("Supprimer", color = Color(0xFFFF6B6B))
  }

  val deleteIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = Color(0xFFFF6B6B))
  }

  /**
   * Unlike the menu icons, this one carries a content description, so screen readers announce it.
   */
  val closeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Fermer",
      modifier = Modifier.size(28.dp),
      tint = Color.White,
    )
  }

  /**
   * The RowScope receiver lets this lambda fill slots that supply a row, such as a button's
   * content.
   */
  val fermerLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Fermer", color = TogezerMint)
  }
}
