/*
 * Holds fixed UI fragments for a replay dialog and a voice-command dialog as top-level composable
 * lambdas. Each lambda is created once, when the property is initialised, and the same instance is
 * handed to whichever slot uses it. The receiver type of each property decides where it can be
 * used: plain slots, lazy-list items (LazyItemScope) or row content (RowScope). All visible texts
 * are hard-coded French strings; only the close icons read a string resource.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

@field:JvmField
val replayTitle: @Composable () -> Unit = @Composable {
    Text(
        text = "📸 Replay",
        fontWeight = FontWeight.Bold
    )
}

@field:JvmField
val replayCloseIcon: @Composable () -> Unit = @Composable {
    // Same icon and tint as commandeVocaleCloseIcon, but kept as a separate instance. The description
    // comes from a string resource, so it follows the device locale, while the texts around it are
    // fixed French strings.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted
    )
}

/**
 * The LazyItemScope receiver limits this to item content of a lazy list; its 16.dp gap matches
 * commandeVocaleSpacer but is a separate instance.
 */
@field:JvmField
val replaySpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(16.dp))
}

@field:JvmField
val commandeVocaleTitle: @Composable () -> Unit = @Composable {
    Text(
        text = "🎤 Commande vocale",
        fontWeight = FontWeight.Bold
    )
}

@field:JvmField
val commandeVocaleCloseIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = OnSurfaceMuted
    )
}

/**
 * Fills the item width and centres all three texts, so the 56.sp emoji sits above the bold prompt
 * and the dimmed example line.
 */
@field:JvmField
val disCeQueTuVeuxOrganiserContent: @Composable LazyItemScope.() -> Unit = @Composable {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "🎤",
            fontSize = 56.sp
        )
        Text(
            text = "Dis ce que tu veux organiser",
            color = OnBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // Alpha 0.5f on OnSurfaceMuted keeps this example visibly weaker than the prompt above it.
        Text(
            text = "ex : \"Organise un barbecue samedi chez moi avec 10 potes\"",
            color = OnSurfaceMuted.copy(alpha = 0.5f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Alpha 0.3f makes this the faintest text in the file, below the 0.4f header and the 0.5f example.
 */
@field:JvmField
val tapeOuDicteTaDemandePlaceholder: @Composable () -> Unit = @Composable {
    Text(
        text = "Tape ou dicte ta demande…",
        color = OnSurfaceMuted.copy(alpha = 0.3f),
        fontSize = 14.sp
    )
}

@field:JvmField
val resultatHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = "RÉSULTAT",
        color = OnSurfaceMuted.copy(alpha = 0.4f),
        fontSize = 10.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * The RowScope receiver means this can only fill a slot whose content is laid out in a Row.
 */
@field:JvmField
val creerEvenementAvecCesInfosLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "✓ Créer l'événement avec ces infos",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

@field:JvmField
val commandeVocaleSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(16.dp))
}
