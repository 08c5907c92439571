/*
 * Holds fixed Compose lambdas for two tab labels, a quote placeholder and save and cancel button
 * content. Each is a single Text with French wording. Each val in the object is one shared
 * instance, so callers pass the same lambda every time instead of building a new one.
 */
package fr.fendaro.togezer.features.splitstory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by SplitStoryScreen.
internal object ComposableSingletonsSplitStoryScreenKt {
   /**
    * Uses the same padding, 0.8 alpha and 14 sp as photoTabLabel, so the two tabs look alike;
    * change both together.
    */
   val textTabLabel: @Composable () -> Unit = {
      Text(
         "\u270d\ufe0f Texte",
         modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
         color = Color.White.copy(alpha = 0.8f),
         fontSize = 14.sp,
      )
   }

   val photoTabLabel: @Composable () -> Unit = {
      Text(
         "\ud83d\udcf7 Photo",
         modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
         color = Color.White.copy(alpha = 0.8f),
         fontSize = 14.sp,
      )
   }

   /**
    * An alpha of 0.3 makes this hint fainter than the tab labels at 0.8.
    */
   val quotePlaceholder: @Composable () -> Unit = {
      Text(
         "L'ambiance, une citation...",
         color = Color.White.copy(alpha = 0.3f),
      )
   }

   /**
    * The RowScope receiver lets this be passed to a row-scoped content slot, such as a Material3
    * button's. The text keeps the default colour, unlike cancel's 0.6 alpha.
    */
   val saveButtonContent: @Composable RowScope.() -> Unit = {
      Text("Enregistrer")
   }

   val cancelButtonContent: @Composable RowScope.() -> Unit = {
      Text(
         "Annuler",
         color = Color.White.copy(alpha = 0.6f),
      )
   }
}
