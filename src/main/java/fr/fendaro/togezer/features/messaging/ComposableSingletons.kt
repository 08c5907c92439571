/*
 * Holds fixed Compose UI fragments as property values: text-field placeholders, a search icon,
 * section headers, a spacer, an empty-result label and icon-with-text row labels. Because each
 * lambda is stored in an object property, it is created once and the same instance is handed out
 * on every recomposition. The receiver type limits where each one fits: plain lambdas suit any ()
 * -> Unit slot, LazyItemScope ones only list item content, and RowScope ones only a Row-scoped
 * slot.
 */
package fr.fendaro.togezer.features.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lambdas composables sans captures de MessageComposerWizard, creees une
// seule fois et partagees.
internal object `ComposableSingletons$MessageComposerWizardKt` {
  /**
   * Alpha 0.3 dims the hint against white typed text. With no receiver it fits a plain slot such
   * as a text field placeholder.
   */
  internal val rechercherPlaceholder : @Composable () -> Unit = 
    @Composable
    { Text(
            text = "Rechercher…",
            color = Color.White.copy(alpha = 0.3f)
        )
    }
    
  
  /**
   * contentDescription is null, so accessibility services do not announce the icon.
   */
  internal val searchIcon : @Composable () -> Unit = 
    @Composable
    { Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.5f)
        )
    }
    
  
  /**
   * Shares its 11 sp, bold, alpha 0.5 style with contactsHeader. Changing only one makes the two
   * section headers look different.
   */
  internal val bandesHeader : @Composable LazyItemScope.() -> Unit = 
    @Composable
    { Text(
            text = "BANDES",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        ) }
    
  
  /**
   * Adds an 8 dp vertical gap as its own list item, used between sections.
   */
  internal val sectionSpacer : @Composable LazyItemScope.() -> Unit = 
    @Composable
    { Spacer(Modifier.height(8.dp)) }
    
  
  internal val contactsHeader : @Composable LazyItemScope.() -> Unit = 
    @Composable
    { Text(
            text = "CONTACTS",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        ) }
    
  
  /**
   * The 40 dp vertical padding applies above and below, adding 80 dp of height around the centred,
   * full-width text.
   */
  internal val aucunResultatLabel : @Composable LazyItemScope.() -> Unit = 
    @Composable
    { Text(
            text = "Aucun résultat",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 40.dp),
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
    
  
  /**
   * Uses alpha 0.35, slightly brighter than rechercherPlaceholder's 0.3.
   */
  internal val ecrisTonMessagePlaceholder : @Composable () -> Unit = 
    @Composable
    { Text(
            text = "Écris ton message…",
            color = Color.White.copy(alpha = 0.35f)
        )
    }
    
  
  /**
   * The RowScope content lays out horizontally: a 16 dp icon, a 6 dp gap, then 12 sp text.
   */
  internal val photoLabel : @Composable RowScope.() -> Unit = 
    @Composable
    {
        Icon(
            imageVector = Icons.Default.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Photo", fontSize = 12.sp)
    }
    
  
  /**
   * Uses the same sizes as photoLabel, so the two labels stay aligned when shown side by side.
   */
  internal val vocalLabel : @Composable RowScope.() -> Unit = 
    @Composable
    {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Vocal", fontSize = 12.sp)
    }
    
  
}
