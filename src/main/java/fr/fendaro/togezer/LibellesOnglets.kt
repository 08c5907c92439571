/*
 * Sizes each bottom-bar tab label. It measures every label at the base size multiplied by the
 * system font scale, then passes those widths to Repartition.plan together with the screen width,
 * the bar's spacing and margins. Each tab's base size is then multiplied by the factor the plan
 * gives it.
 */
package fr.fendaro.togezer

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import fr.fendaro.togezer.ui.libelles.Repartition

/** L'écart entre deux onglets de la barre (dp), celui de NavigationBar. */
private const val ESPACEMENT_ONGLETS = 8f

/** Ce que l'onglet garde autour de son libellé (dp). */
private const val MARGES_ONGLET = 8f

/**
 * La taille du libellé de chaque onglet, mise en place par [Repartition] : chaque onglet reçoit sa
 * part de la largeur de la barre, et un libellé (le mot de [Tab.label]) qui n'y tient pas est
 * réduit, jusqu'au plancher ramené à l'échelle de police du système. Les onglets n'ont pas d'emoji.
 */
@Composable
internal fun taillesLibellesOnglets(onglets: List<Tab>): List<TextUnit> {
    val base = MaterialTheme.typography.labelMedium.fontSize
    val echelleSysteme = LocalDensity.current.fontScale
    // Widths are measured at the size that is actually drawn, the base size times the system font
    // scale, so the plan compares what really shows on screen.
    val largeurs = onglets.map { Repartition.largeurTexte(it.label, base.value * echelleSysteme) }
    val plan = Repartition.plan(
        total = LocalConfiguration.current.screenWidthDp.toFloat(),
        espacement = ESPACEMENT_ONGLETS,
        libelles = largeurs,
        emoji = 0f,
        marges = MARGES_ONGLET,
        plancher = Repartition.plancherPour(echelleSysteme),
    )
    // Returns one size per tab, in the same order as onglets, so callers can index the result by
    // tab position.
    return plan.map { base * it.affichage.echelle }
}
