package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * L'ensemble des flottants posés dans les coins de l'écran.
 *
 * Les flottants sont mesurés au rendu : chacun déclare sa place réelle, et
 * ceux qui le suivent dans le même coin s'en décalent.
 */
class Coins {

    /**
     * Keyed by cle so a floating element that redeclares replaces its own entry instead of
     * stacking a duplicate; reads from composition observe this state map.
     */
    private val occupants = mutableStateMapOf<String, Occupant>()

    /**
     * Le décalage qu'un flottant doit s'appliquer, étant donné tout ce qui
     * est déjà posé dans son coin.
     */
    fun decalage(coin: Coin, rang: Int, debut: Dp): Dp =
        Empilement.decalage(occupants.values, coin, rang, debut.value).dp

    /**
     * Skipping equal writes matters because this runs from onSizeChanged: an unconditional write
     * would invalidate readers every measure.
     */
    fun declarer(cle: String, occupant: Occupant) {
        // On n'écrit que si la valeur a réellement changé.
        if (occupants[cle] != occupant) occupants[cle] = occupant
    }

    fun retirer(cle: String) {
        occupants.remove(cle)
    }

    /**
     * La marge à prévoir dans le contenu en bas de l'écran, pour que rien ne
     * soit masqué par les flottants posés au centre en bas.
     *
     * Ce qui se déclare à la mesure n'est vu qu'au tour d'après.
     */
    fun degagementBas(): Dp {
        // With nothing bottom-centre declared, the margin is just ESPACEMENT, e.g. 8dp; otherwise
        // the largest fin plus 8.
        val basse = occupants.values
            .filter { it.coin == Coin.BasCentre }
            .maxOfOrNull { it.fin }
            ?: 0f
        return (basse + Empilement.ESPACEMENT).dp
    }
}

/**
 * Static local: the default Coins instance is shared by every reader that has no provider above
 * it.
 */
val LocalCoins = staticCompositionLocalOf { Coins() }

/**
 * La marge que laissent au-dessous d'eux les flottants posés au centre en bas.
 */
@Composable
fun degagementFab(): Dp = LocalCoins.current.degagementBas()

// --- Modifier ----------------------------------------------------------------

/**
 * Pose un flottant dans son coin et le fait se décaler de ce qui l'y précède.
 */
@Composable
fun Modifier.dansLeCoin(
    coin: Coin,
    cle: String,
    rang: Int,
    origine: Dp = 0.dp,
    debut: Dp = 0.dp,
    present: Boolean = true,
): Modifier {
    val coins = LocalCoins.current
    val densite = LocalDensity.current
    // Computed during composition from what was declared on earlier passes, so a newly measured
    // neighbour moves this element one frame later.
    val decalage = coins.decalage(coin, rang, debut)

    // Libérer la place quand on disparaît, et aussi quand on cesse d'être
    // présent : un flottant encore déclaré continuerait de pousser les autres.
    DisposableEffect(coins, cle, present) {
        // Going absent removes the entry at once; the keyed effect restarts when present flips,
        // and onDispose then removes it again harmlessly.
        if (!present) coins.retirer(cle)
        onDispose { coins.retirer(cle) }
    }

    // Bottom-centre elements stack upwards from the bottom edge, the others downwards from the
    // top.
    val avecEmplacement = if (coin == Coin.BasCentre) {
        padding(bottom = origine + decalage)
    } else {
        padding(top = origine + decalage)
    }

    return avecEmplacement
        .onSizeChanged { taille ->
            // Un flottant qui n'est pas là ne déclare rien : il ne doit pousser
            // personne, ne serait-ce qu'un instant.
            if (present) {
                // La fin est le décalage plus la hauteur mesurée.
                coins.declarer(
                    cle,
                    Occupant(
                        coin = coin,
                        rang = rang,
                        fin = decalage.value + with(densite) { taille.height.toDp() }.value,
                    ),
                )
            }
        }
}
