package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * Class `ExperienceSearchLabel` – Représente un libellé pour une expérience de recherche.
 *
 * Cette classe encapsule la logique d'affichage d'un libellé avec un style conditionnel (poids et couleur de police)
 * en fonction de l'état de sélection.
 *
 * @param sel Booléen indiquant si l'élément est sélectionné ou non. Modifie le style du texte.
 * @param label Texte à afficher dans le libellé.
 */
internal class ExperienceSearchLabel(private val sel: Boolean, private val label: String) {

    /**
     * Only sel changes the look: a selected label is bold in onBackground, an unselected one
     * normal weight in onSurfaceMuted. Padding and the 12 sp size stay fixed, so toggling
     * selection does not change the label's size.
     */
    @Composable
    operator fun invoke() = Text(
        text = label,
        modifier = Modifier.padding(
            horizontal = 12.dp,
            vertical = 8.dp
        ),
        color = if (sel) OnBackground else OnSurfaceMuted,
        fontSize = 12.sp,
        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
    )

}
