/*
 * Holds the composable lambdas for the app's root content and for the shop, plans and spots
 * screens. The root content shows one screen at a time, checked in this order: a required-update
 * screen, then the splash, then an optional lock screen, and finally content chosen by the auth
 * session. themedAppContent wraps that root in the theme. The tab lambdas have a navigation
 * destination's content signature and ignore their back stack entry.
 */
package fr.fendaro.togezer

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.navigation.NavBackStackEntry
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.features.config.EcranMiseAJourRequise
import fr.fendaro.togezer.features.config.ExigenceDeVersion
import fr.fendaro.togezer.features.config.VersionMinimale
import fr.fendaro.togezer.features.plans.PlansScreen
import fr.fendaro.togezer.features.extra.PinLockManager
import fr.fendaro.togezer.features.security.AppLockScreen
import fr.fendaro.togezer.features.shop.ShopScreen
import fr.fendaro.togezer.features.spots.SpotsScreen
import fr.fendaro.togezer.ui.screens.SplashScreen
import fr.fendaro.togezer.ui.theme.TogezerTheme

internal object ComposableSingletonsMainActivityKt {
  
  internal var appContent: @Composable (() -> Unit) =     @Composable {

        // testTagsAsResourceId lets UI Automator tests find descendant nodes by their test tags as
        // resource ids.
        Box(Modifier.semantics { testTagsAsResourceId = true }) {
            val session by AuthManager.session.collectAsState()
            var splashDone by remember { mutableStateOf(false) }
            val context = LocalContext.current
            // The value is null until the flow first emits, so the first frames pass null to the
            // update check.
            val versionRequise by VersionMinimale.flux(context).collectAsState(initial = null)

            // The update check comes before the splash and is re-run on each emission, so a later
            // requirement replaces any screen, even after the splash.
            if (ExigenceDeVersion.miseAJourRequise(VersionMinimale.versionInstallee, versionRequise)) {
                EcranMiseAJourRequise(versionRequise ?: "")
            } else if (!splashDone) {
                // splashDone is remembered outside this if, so it survives the update screen
                // coming and going.
                SplashScreen({ splashDone = true })
            } else {
                val securityContext = LocalContext.current
                // remember keeps one preferences handle across recompositions.
                val prefs = remember { securityContext.getSharedPreferences("togezer.security", Context.MODE_PRIVATE) }
                // Read once per composition entry via remember, so toggling the preference (or
                // setting a PIN) while this screen is shown takes effect only after it is recreated.
                val lockEnabled = remember { prefs.getBoolean("app_lock_enabled", false) || PinLockManager.isPinEnabled(securityContext) }
                // Starts unlocked when the app lock is disabled
                var unlocked by remember { mutableStateOf(!lockEnabled) }
                if (!unlocked) {
                    // unlocked lives inside this branch, so leaving it (for example, for the
                    // update screen) relocks on return.
                    AppLockScreen({ unlocked = true })
                } else {
                    // Each session emission recomposes here with the new value.
                    MainContentByAuth(session)
                }
            }
        }
    
  }
  
  internal var themedAppContent: @Composable (() -> Unit) =     @Composable {

        // Wraps appContent so the whole gated content, including update and lock screens, gets the
        // theme.
        TogezerTheme(appContent)
    
  }
  
  internal var shopContent: @Composable (() -> Unit) =     @Composable {

        ShopScreen()
    
  }
  
  /**
   * The back stack entry parameter and the AnimatedContentScope receiver are unused; they only
   * match the destination content type.
   */
  internal var plansTabContent: @Composable AnimatedContentScope.(@Suppress("UNUSED_PARAMETER") NavBackStackEntry) -> Unit =     @Composable {

        PlansScreen()

	
  }
  
  internal var spotsTabContent: @Composable AnimatedContentScope.(@Suppress("UNUSED_PARAMETER") NavBackStackEntry) -> Unit =     @Composable {

        SpotsScreen()

	
  }
  
}
