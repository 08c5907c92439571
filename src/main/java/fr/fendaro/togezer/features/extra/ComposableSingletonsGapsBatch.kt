/*
 * Holds ready-made composable lambdas that draw fixed pieces of UI: section headings, dialog
 * titles, back, close and add icons, button labels, a search hint, an empty-result message and a
 * closing panel. Each one reads its text through stringResource when it is composed, so the text
 * follows the current resource configuration. The receiver type of each lambda decides which slot
 * it fits: LazyItemScope ones go into lazy list items, RowScope ones into row-based content such
 * as buttons, and plain ones anywhere. The panel is the only member that reuses another member.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet

// Shared, capture-free composable content used by the GapsBatch screens.
internal object `ComposableSingletons$GapsBatchKt` {
  /**
   * Sets no color or size, so it takes LocalContentColor and LocalTextStyle from wherever it is
   * placed, and only the weight is forced to bold.
   */
  internal val notreTogezerTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.gapsbatch_notre_togezer), fontWeight = FontWeight.Bold)
  }

  /**
   * The string resource serves as the content description, so screen readers announce the back
   * action even though the icon shows no text.
   */
  internal val backIcon: @Composable () -> Unit = {
      Icon(Icons.Default.ArrowBack, stringResource(R.string.back), tint = OnSurfaceMuted)
  }

  /**
   * The four section headings below share one style (OnBackground, 20.sp, Black weight); change
   * them together or the sections will look uneven.
   */
  internal val quelGrandMomentTitle: @Composable LazyItemScope.() -> Unit = {
      Text(stringResource(R.string.gapsbatch_quel_grand_moment), color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Black)
  }

  internal val lesDetailsTitle: @Composable LazyItemScope.() -> Unit = {
      Text(stringResource(R.string.gapsbatch_les_details), color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Black)
  }

  internal val leLieuTitle: @Composable LazyItemScope.() -> Unit = {
      Text(stringResource(R.string.gapsbatch_le_lieu), color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Black)
  }

  internal val lesInvitesTitle: @Composable LazyItemScope.() -> Unit = {
      Text(stringResource(R.string.gapsbatch_les_invites), color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Black)
  }

  /**
   * The violet tint sets this action apart from the muted back and close icons.
   */
  internal val ajouterInviteIcon: @Composable () -> Unit = {
      Icon(Icons.Default.PersonAdd, stringResource(R.string.add), tint = TogezerViolet)
  }

  /**
   * Declared with a RowScope receiver, so it can only be passed where a RowScope content lambda is
   * expected.
   */
  internal val previousLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.previous), color = OnSurfaceMuted)
  }

  internal val nouvelleDepenseTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.gapsbatch_nouvelle_depense), fontWeight = FontWeight.Bold)
  }

  /**
   * The same close icon is also defined for the retrospective and contacts dialogs; each copy
   * carries its own content description.
   */
  internal val closeNouvelleDepenseIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted)
  }

  internal val addExpenseLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.add_expense), color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val retrospectiveTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.gapsbatch_retrospective), fontWeight = FontWeight.Bold)
  }

  internal val closeRetrospectiveIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted)
  }

  /**
   * Centers both lines horizontally; the first is muted to 60% alpha and center-aligned so wrapped
   * lines stay centered, and the second is violet bold.
   */
  internal val meilleursMomentsContent: @Composable () -> Unit = {
      Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Text(stringResource(R.string.gapsbatch_les_meilleurs_moments_restent),
            color = OnSurfaceMuted.copy(alpha = 0.6f), fontSize = 14.sp, textAlign = TextAlign.Center)
        Text(stringResource(R.string.gapsbatch_et_sur_togezer), color = TogezerViolet, fontSize =
            14.sp, fontWeight = FontWeight.Bold)
      }
  }

  /**
   * Wraps the content above in a Surface with 14.dp rounded corners and 4% white, so it reads as a
   * faint card; the content lambda is reused rather than copied.
   */
  internal val meilleursMomentsPanelContent: @Composable LazyItemScope.() -> Unit = {
      Surface(shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.04f), content =
          meilleursMomentsContent)
  }

  internal val importerContactsTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.gapsbatch_importer_contacts), fontWeight = FontWeight.Bold)
  }

  internal val closeImporterContactsIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted)
  }

  internal val fichierLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.gapsbatch_fichier), color = TogezerMint, fontSize = 12.sp,
          fontWeight = FontWeight.Bold)
  }

  /**
   * Faded to 30% alpha so it reads as a hint and not as entered text.
   */
  internal val rechercherPlaceholder: @Composable () -> Unit = {
      Text(stringResource(R.string.gapsbatch_rechercher), color = OnSurfaceMuted.copy(alpha =
          0.3f), fontSize = 14.sp)
  }

  /**
   * Fills the item width with 40.dp padding and centers the message inside the Box.
   */
  internal val aucunContactTrouveContent: @Composable LazyItemScope.() -> Unit = {
      Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
        Text(stringResource(R.string.gapsbatch_aucun_contact_trouve), color = OnSurfaceMuted)
      }
  }
}
