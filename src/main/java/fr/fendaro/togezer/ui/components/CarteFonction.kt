/*
 * Shows an explanatory bottom sheet for one feature and the small info glyph that opens it.
 * InfoFonction holds a remembered open flag. Tapping the glyph sets the flag, which composes
 * CarteFonction. Closing the card in any way (swipe, outside tap, the acknowledge button or the
 * optional action) clears the flag, so the sheet leaves composition.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Carte d'aide partagée, rendue dans une feuille modale : décrit en une phrase une fonction de
 * l'app et, en option, un « Comment faire ? ». [action], quand elle est fournie, ajoute un bouton
 * qui lance cette action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CarteFonction(
    fonction: FonctionAide,
    onDismiss: () -> Unit,
    action: ActionCarte? = null,
) {
    // onDismissRequest only reports the request to close. The caller must stop composing this
    // sheet, as InfoFonction does by clearing its flag.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color(0xFF090E27),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(fonction.nom),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(fonction.phrase),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            // When commentFaire is null, no text is drawn and spacedBy adds no extra gap, so the
            // column closes up.
            fonction.commentFaire?.let {
                Text(
                    stringResource(it),
                    color = TogezerMint,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
            // The caller's lambda is passed unchanged, so closing the card after the action is the
            // caller's job. InfoFonction does this by wrapping it.
            if (action != null) {
                Button(
                    onClick = action.action,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = TogezerMint,
                            contentColor = Color.Black,
                        ),
                ) {
                    Text(action.libelle, fontWeight = FontWeight.Bold)
                }
            }
            // This button is shown whether or not there is an action, so the card can always be
            // closed. It calls the same onDismiss as a swipe down.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(stringResource(R.string.carte_fonction_compris))
            }
        }
    }
}

/**
 * Petit « i » à poser à côté d'un libellé : ouvre la carte au tap. L'action éventuelle ferme la
 * carte avant de s'exécuter.
 */
@Composable
fun InfoFonction(
    fonction: FonctionAide,
    modifier: Modifier = Modifier,
    taille: TextUnit = 15.sp,
    action: ActionCarte? = null,
) {
    // Plain remember rather than rememberSaveable, so an open card is closed again after a
    // configuration change such as rotation.
    var ouvert by remember { mutableStateOf(false) }
    // Description du « i » lue par TalkBack.
    val description = stringResource(R.string.carte_fonction_info, stringResource(fonction.nom))
    // Padding comes after clickable in the chain, so the horizontal padding is part of the tap
    // target, not just the glyph.
    Text(
        text = "ⓘ",
        modifier =
            modifier
                .clickable { ouvert = true }
                .semantics { contentDescription = description }
                .padding(horizontal = 4.dp),
        color = Color.White.copy(alpha = 0.6f),
        fontSize = taille,
    )
    // The sheet exists only while ouvert is true; any path that sets it to false removes the sheet
    // from composition.
    if (ouvert) {
        CarteFonction(
            fonction = fonction,
            onDismiss = { ouvert = false },
            action = action?.let { a -> ActionCarte(a.libelle) { ouvert = false; a.action() } },
        )
    }
}
