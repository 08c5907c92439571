/*
 * Each screen element is built once as a composable lambda in a val of a single object and then
 * passed wherever a slot is needed. The receiver type fixes where a lambda can go: RowScope ones
 * fill button content, LazyItemScope ones are list items, and plain ones fill icon or title slots.
 * No state is shared between them. Labels are read through stringResource when composed, except
 * the "+" text and the two icon descriptions, which are literals.
 */
package fr.fendaro.togezer.features.zen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Stateless composable pieces (titles, section headers, icons and button labels)
 * shared by the zen plan full screen.
 */
internal object ComposableSingletonsZenPlanFullScreenKt {
    /**
     * The RowScope receiver lets this be passed straight to a button's content slot. The "+" is a
     * literal, so it is the same in every locale.
     */
    val addButtonLabel: @Composable RowScope.() -> Unit = {
      Text(
        "+",
        fontWeight = FontWeight.Bold
      )
    }

    /**
     * The icon is drawn at 16dp in the muted colour at 30% alpha. Its French content description
     * is a literal rather than a resource.
     */
    val removeIcon: @Composable () -> Unit = {
      Icon(
        Icons.Default.Close,
        contentDescription = "Retirer",
        modifier = Modifier.size(16.dp),
        tint = OnSurfaceMuted.copy(alpha = 0.3f)
      )
    }

    /**
     * The text is tinted with the muted colour, the same tint as the back icon below.
     */
    val previousButtonLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.zenplanfull_precedent), color = OnSurfaceMuted)
    }

    val backIcon: @Composable () -> Unit = {
      Icon(
        Icons.Default.ArrowBack,
        contentDescription = "Retour",
        tint = OnSurfaceMuted
      )
    }

    /**
     * The title uses a resource key from the gapsbatch group, not the zenplanfull group used by
     * the other labels.
     */
    val zenPlanTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.gapsbatch_zenplan), fontWeight = FontWeight.Bold)
    }

    /**
     * All five section headers share the same 20sp, Black, OnBackground style and differ only in
     * their string resource, so a style change must be repeated in each.
     */
    val inviteHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
          stringResource(R.string.zenplanfull_qui_inviter),
          color = OnBackground,
          fontSize = 20.sp,
          fontWeight = FontWeight.Black
        )
      }

    val experienceTypeHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
          stringResource(R.string.zenplanfull_quel_type_d_experience),
          color = OnBackground,
          fontSize = 20.sp,
          fontWeight = FontWeight.Black
        )
      }

    /**
     * The white colour is fixed here rather than taken from the theme.
     */
    val searchButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
          stringResource(R.string.zenplanfull_rechercher_des_experiences),
          color = Color.White,
          fontWeight = FontWeight.Bold
        )
      }

    val potHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
          stringResource(R.string.zenplanfull_cagnotte_optionnel),
          color = OnBackground,
          fontSize = 20.sp,
          fontWeight = FontWeight.Black
        )
      }

    val perimeterHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
          stringResource(R.string.zenplanfull_quel_perimetre),
          color = OnBackground,
          fontSize = 20.sp,
          fontWeight = FontWeight.Black
        )
      }

    val durationHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
          stringResource(R.string.zenplanfull_quelle_duree),
          color = OnBackground,
          fontSize = 20.sp,
          fontWeight = FontWeight.Black
        )
      }

    /**
     * As a lazy item this fills the row width with 40dp padding on every side and centres the
     * spinner.
     */
    val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        Box(
          modifier = Modifier
                .fillMaxWidth()
                .padding(40.dp),
          contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(color = TogezerMint) }
      }
}
