/*
 * Holds ready-made Compose slot contents as top-level lambda values, so each is created once and
 * the same instance is passed on every recomposition. There are bold dialog titles, muted close
 * icons, button labels and list-item bits, grouped roughly in title, close icon, action order per
 * dialog. Nothing is shared between them except the theme colors. Each reads its string resource
 * when it composes, so the text follows the current locale. The receiver type decides where a
 * lambda can go: RowScope ones only into Row-scoped slots, LazyItemScope ones only into lazy list
 * items, and plain ones into any no-argument slot.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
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
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet

/**
 * No color is set, so the text takes the color supplied by the surrounding theme or content color,
 * unlike the labels further down. The other titles below follow the same bold, uncolored pattern.
 */
internal val modifierTitle: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_modifier),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Close icons take their tint from onSurfaceMuted so they read as secondary next to the bold title
 * slot before them; closePulsePhotoIcon, closeCagnotteIcon, closeRetirerColocIcon,
 * closeDepenseRecurrenteIcon, closeReformulerIcon and closeAllergiesIcon repeat this exactly.
 */
internal val closeModifierIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
    )
}

/**
 * The RowScope receiver limits this label to Row-scoped slots such as button content. It draws
 * white text with no background of its own, so it is only legible on a dark or colored container
 * supplied by the caller.
 */
internal val ajouterLeLieuLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_ajouter_le_lieu),
        color = Color.White,
    )
}

/**
 * The content description is the generic add string, which is what accessibility services
 * announce. The violet tint sets it apart from the muted close icons.
 */
internal val personAddIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.PersonAdd,
        contentDescription = stringResource(R.string.add),
        tint = TogezerViolet,
    )
}

internal val pulsePhotoTitle: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_pulse_photo),
        fontWeight = FontWeight.Bold,
    )
}

internal val closePulsePhotoIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
    )
}

/**
 * Both children are placed side by side by the caller's Row. The icon carries its own content
 * description, so accessibility reads the photo description and then the label text.
 */
internal val prendreUnePhotoLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.CameraAlt,
        contentDescription = stringResource(R.string.gapsbatch_photo),
        tint = Color.White,
    )
    // Without this fixed 8 dp gap the icon would sit flush against the text, because RowScope adds
    // no spacing between children by default.
    Spacer(Modifier.width(8.dp))
    Text(
        text = stringResource(R.string.gapsbatch_prendre_une_photo),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

internal val contribuerALaCagnotteTitle: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_contribuer_a_la_cagnotte),
        fontWeight = FontWeight.Bold,
    )
}

internal val closeCagnotteIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
    )
}

internal val contribuerParCarteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_contribuer_par_carte),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

internal val retirerUnColocTitle: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_retirer_un_coloc),
        fontWeight = FontWeight.Bold,
    )
}

internal val closeRetirerColocIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
    )
}

/**
 * The LazyItemScope receiver means this is meant to be emitted as a lazy list item. copy(alpha =
 * 0.6f) replaces the alpha of OnSurfaceMuted, so this hint is fainter than the close icons and
 * smaller at 13 sp.
 */
internal val selectionneLeMembreALabel: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_selectionne_le_membre_a),
        color = OnSurfaceMuted.copy(alpha = 0.6f),
        fontSize = 13.sp,
    )
}

internal val depenseRecurrenteTitle: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_depense_recurrente),
        fontWeight = FontWeight.Bold,
    )
}

internal val closeDepenseRecurrenteIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
    )
}

/**
 * Same white, bold pattern as contribuerParCarteLabel, so it too depends on a colored container
 * behind it.
 */
internal val ajouterLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_ajouter),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

internal val reformulerAvecLIaTitle: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_reformuler_avec_l_ia),
        fontWeight = FontWeight.Bold,
    )
}

internal val closeReformulerIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
    )
}

/**
 * fillMaxWidth together with Center alignment keeps the 20 dp spinner in the middle of the list
 * row rather than at its start edge.
 */
internal val loadingContent: @Composable LazyItemScope.() -> Unit = @Composable {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // No progress value is passed, so the indicator is indeterminate and spins until the
        // caller stops emitting this item.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = TogezerViolet,
        )
    }
}

internal val utiliserCeTexteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_utiliser_ce_texte),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

internal val allergiesRegimesTitle: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_allergies_regimes),
        fontWeight = FontWeight.Bold,
    )
}

internal val closeAllergiesIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted,
    )
}

/**
 * The text is a literal rather than a string resource, so it reads the same in every locale. Its
 * mint color marks it out from the white labels, which implies a lighter or transparent container
 * behind it.
 */
internal val okLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "OK",
        color = TogezerMint,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * At 0.3 alpha and 12 sp this is the faintest, smallest text in the file. It has no receiver, so
 * it fits any plain () -> Unit slot.
 */
internal val colleUnMenuPourPlaceholder: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.gapsbatch_colle_un_menu_pour),
        color = OnSurfaceMuted.copy(alpha = 0.3f),
        fontSize = 12.sp,
    )
}
