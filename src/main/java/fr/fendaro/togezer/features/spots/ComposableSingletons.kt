/*
 * Holds four composable lambdas, each created once when the object initializes: a 20dp filter icon
 * tinted OnSurfaceMuted, a 20dp white location icon, and two slots that draw MapStudioScreen and
 * CDCFeedScreen. Public read-only properties hand out these stored lambdas.
 */
package fr.fendaro.togezer.features.spots

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.features.cdc.CDCFeedScreen
import fr.fendaro.togezer.features.extra2.MapStudioScreen
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

// Shared composable lambdas reused by the spots screen.
internal object `ComposableSingletons$SpotsScreenKt` {
  private val _filterIcon: @Composable () -> Unit = @Composable {
    Icon(
          imageVector = Icons.Default.FilterList,
          contentDescription = "Filtres",
          modifier = Modifier
                .size(20.dp),
          tint = OnSurfaceMuted
    )
  }

  private val _myLocationIcon: @Composable () -> Unit = @Composable {
    Icon(
          imageVector = Icons.Default.MyLocation,
          contentDescription = "Ma position",
          modifier = Modifier
                .size(20.dp),
          tint = Color.White
    )
  }

  /**
   * Calls MapStudioScreen with no arguments, so the screen's own defaults decide its state.
   */
  private val _mapStudioContent: @Composable () -> Unit = @Composable {
      MapStudioScreen()
  }

  /**
   * Like the map studio slot, CDCFeedScreen gets no arguments.
   */
  private val _cdcFeedContent: @Composable () -> Unit = @Composable {
      CDCFeedScreen()
  }

  public val filterIcon: @Composable () -> Unit
    @JvmName("getLambda\$809184380\$app")
    get() = _filterIcon

  public val myLocationIcon: @Composable () -> Unit
    @JvmName("getLambda\$_1083618957\$app")
    get() = _myLocationIcon

  public val mapStudioContent: @Composable () -> Unit
    @JvmName("getLambda\$_1705003046\$app")
    get() = _mapStudioContent

  public val cdcFeedContent: @Composable () -> Unit
    @JvmName("getLambda\$_1037762467\$app")
    get() = _cdcFeedContent
}
