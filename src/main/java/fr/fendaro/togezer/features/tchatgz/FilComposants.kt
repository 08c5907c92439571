package fr.fendaro.togezer.features.tchatgz

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.R

/**
 * Holds the thread banner pieces, kept apart from the screen-level contents in TchatGZScreen.
 */
internal object FilComposants {
    /** Icone de fermeture du bandeau du fil. */
    val bandeauFermer: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.fil_bandeau_fermer),
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.7f),
        )
    }
}
