/*
 * Holds fixed composable lambdas for the trip-creation screen: a bold title read from string
 * resources, a small muted close icon, and a fixed-height spacer for lazy lists. Each lambda is
 * built once in a private var and handed out through a getter-only val. Callers get the same
 * instance on every recomposition and cannot reassign it.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

internal object `ComposableSingletons$CreateTripScreenKt` {
    private var _newTripTitle: @Composable () -> Unit = 
    @Composable
    {
      Text(
        text = stringResource(R.string.new_trip),
        fontWeight = FontWeight.Bold,
      )
    }

    internal val newTripTitle: @Composable () -> Unit get() = _newTripTitle

    private var _closeIcon: @Composable () -> Unit = 
    @Composable
    {
      // Drawn at 14 dp with OnSurfaceMuted at 40 percent alpha. The content description is the
      // literal "X", not a string resource, so it is not localized.
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "X",
        modifier = Modifier.size(14.dp),
        tint = OnSurfaceMuted.copy(alpha = 0.4f),
      )
    }

    internal val closeIcon: @Composable () -> Unit get() = _closeIcon

    private var _bottomSpacer: @Composable LazyItemScope.() -> Unit = 
    @Composable
    {
      // The LazyItemScope receiver lets this lambda serve directly as the content of a lazy list
      // item. It adds only 16 dp of vertical space.
      Spacer(modifier =
        Modifier.height(16.dp),
      )
    }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit get() = _bottomSpacer

    private var _removeInviteIcon: @Composable () -> Unit = 
    @Composable
    {
      // Draws exactly like closeIcon but is a separate lambda object, so changing one leaves the
      // other as is.
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "X",
        modifier = Modifier.size(14.dp),
        tint = OnSurfaceMuted.copy(alpha = 0.4f),
      )
    }

    internal val removeInviteIcon: @Composable () -> Unit get() = _removeInviteIcon

    private var _bottomSpacerAlt: @Composable LazyItemScope.() -> Unit = 
    @Composable
    {
      // Same 16 dp spacer as bottomSpacer, kept as its own instance.
      Spacer(modifier =
        Modifier.height(16.dp),
      )
    }

    internal val bottomSpacerAlt: @Composable LazyItemScope.() -> Unit get() = _bottomSpacerAlt
}
