/*
 * Holds fixed pieces of plans UI as composable lambdas stored in an object, so each val returns
 * the same lambda instance on every read. Most are LazyItemScope extensions meant to be passed to
 * a lazy list as item content. comingSoonLabel takes no receiver, so it fits any composable slot.
 * None reads state; output depends only on theme values and resources.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

internal object ComposableSingletons {
    /**
     * The header string is written inline rather than read from resources, unlike comingSoonLabel.
     * The 4.dp bottom padding separates it from the next item.
     */
    val rappelsEtActionsTitle: @Composable LazyItemScope.() -> Unit = {
            
        Text(text = "🔔 Rappels & actions", modifier = Modifier.padding(bottom = 4.dp), color = OnBackground, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        
    }
    val aucunRappelContent: @Composable LazyItemScope.() -> Unit = {
            
        EmptyState("🔔", "Aucun rappel en attente", "Tu es à jour !")
        
    }
    val mesProchainsPlansAFinaliserLabel: @Composable LazyItemScope.() -> Unit = {
                        
                        SectionLabel("MES PROCHAINS PLANS À FINALISER")
                        
    }
    val mesVireesLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("MES VIRÉES")
    }
    val mesGrandsMomentsLabel: @Composable LazyItemScope.() -> Unit = {
                        
                        SectionLabel("MES GRANDS MOMENTS")
                        
    }
    val nouveauxPlansLabel: @Composable LazyItemScope.() -> Unit = {
                        
                        SectionLabel("NOUVEAUX PLANS")
                        
    }
    /**
     * Emits only a 16.dp gap, so it can be added as its own list item between sections.
     */
    val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
                        
                        Spacer(Modifier.height(16.dp))
                        
    }
    /**
     * A muted color at 40% alpha and a 10.sp font mark the label as secondary. The text comes from
     * R.string.coming_soon.
     */
    val comingSoonLabel: @Composable () -> Unit = {
                                Text(
                                    text = stringResource(R.string.coming_soon),
                                    color = OnSurfaceMuted.copy(alpha = 0.4f),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                )
                            
    }
}
