package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch

private fun rangeeBandesBandes(state: androidx.compose.runtime.MutableState<List<BandesDestinataires.Bande>>): List<BandesDestinataires.Bande> = state.value

private fun rangeeBandesBandeVueId(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun rangeeBandesPousseeErreur(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

/**
 * Marks the band as in progress and clears any earlier error before the push starts, so the UI
 * shows one push at a time per band and no stale message.
 */
private fun rangeeBandesBandeClick(
    bande: BandesDestinataires.Bande,
    scope: kotlinx.coroutines.CoroutineScope,
    bandeVueIdState: androidx.compose.runtime.MutableState<String?>,
    pousseeErreurState: androidx.compose.runtime.MutableState<String?>,
    userId: String?,
    modele: SelecteurDestinatairesModele,
    context: android.content.Context,
) {
    bandeVueIdState.value = bande.id
    pousseeErreurState.value = null
    // The push runs in the caller's scope, so leaving the composition cancels it and the finally
    // block still resets the marker.
    scope.launch {
        try {
            modele.pousserBande(
                libelle = bande.nom,
                membres = bande.membres,
                userId = userId,
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Remonte l'annulation pour que la coroutine puisse être annulée
            throw e
        } catch (e: Exception) {
            // Logs with the band id for tracing; the message shown falls back to the localized
            // string when the exception carries none.
            TogezerLog.erreur("rangee_bandes.pousser_bande", e, "bande=${bande.id}")
            pousseeErreurState.value = e.message
                ?: context.getString(fr.fendaro.togezer.R.string.invite_rangee_bandes_erreur_pousse)
        } finally {
            // Runs on success, failure and cancellation alike, so the in-progress marker is always
            // cleared once the push ends.
            bandeVueIdState.value = null
        }
    }
}

/**
 * The receiver is left untouched on purpose; the parameter exists only to match a semantics block
 * signature.
 */
private fun rangeeBandesClearSemantics(@Suppress("UNUSED_PARAMETER") sem: SemanticsPropertyReceiver) {
    // Aucune sémantique : le contenu est masqué aux services d'accessibilité
}

@Composable
internal fun BarreRecherche(modele: SelecteurDestinatairesModele) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = OnSurfaceMuted,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        // Email keyboard type because the search field also accepts addresses; the text is owned
        // by the model and every edit goes through modifierRecherche.
        BasicTextField(
            value = modele.recherche,
            onValueChange = modele::modifierRecherche,
            singleLine = true,
            textStyle = TextStyle(color = OnBackground, fontSize = 15.sp),
            cursorBrush = SolidColor(TogezerMint),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
            ),
            modifier = Modifier
                .weight(1f)
                .testTag("SelecteurDestinataires.tf.recherche"),
            decorationBox = { inner ->
                if (modele.recherche.isEmpty()) {
                    // The placeholder is drawn only while the query is empty, and the inner field
                    // is still composed so the cursor stays visible.
                    Text(
                        text = stringResource(R.string.selecteur_recherche_placeholder),
                        color = OnSurfaceMuted,
                        fontSize = 15.sp,
                    )
                }
                inner()
            },
        )
        // The spinner takes priority over the clear button: while a search runs, the query cannot
        // be cleared from here.
        if (modele.rechercheEnCours) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = OnBackground,
            )
        } else if (modele.recherche.isNotEmpty()) {
            // Clearing sets the query to the empty string through the same path as typing, so the
            // model reacts exactly as to a manual deletion.
            Icon(
                imageVector = Icons.Default.Cancel,
                contentDescription = stringResource(R.string.selecteur_effacer),
                tint = OnSurfaceMuted,
                modifier = Modifier
                    .size(18.dp)
                    .clickable { modele.modifierRecherche("") }
                    .testTag("SelecteurDestinataires.btn.effacerRecherche"),
            )
        }
    }
}
