package fr.fendaro.togezer.features.tchatgz

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.tchatgz.CategorieFil
import fr.fendaro.togezer.data.tchatgz.ConversationsApi
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.ui.components.AvatarUID
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.tasks.await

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

/// Les petits composants du fil (bandeau, filtres, cible, étiquette, auteur, ...)

private const val TAG = "Fil027"

/// Identité d'un contexte pour l'affichage
suspend fun identiteDe(contexte: MessageContext, repli: IdentiteConversation): IdentiteConversation {
    val db = FirebaseFirestore.getInstance()
    return try {
        when (contexte) {
            is MessageContext.Band -> {
                val ref = db.collection("groups").document(contexte.id).get().await()
                IdentiteConversation(
                    emoji = ref.getString("emoji")?.takeIf { it.isNotBlank() } ?: "👥",
                    nom = ref.getString("name")?.takeIf { it.isNotBlank() } ?: repli.nom
                )
            }
            is MessageContext.Event -> {
                val ref = db.collection("events").document(contexte.id).get().await()
                // Event documents may carry either "title" or "name"; "title" wins when both
                // exist. A blank title is not replaced by "name" but goes straight to the
                // fallback.
                val titre = ref.getString("title") ?: ref.getString("name")
                IdentiteConversation(emoji = "📅", nom = titre?.takeIf { it.isNotBlank() } ?: repli.nom)
            }
            is MessageContext.Dm -> {
                // Nom public de l'autre participant.
                val nom = ProfilsPublics.nom(contexte.otherUID)
                // A blank public name falls back to the caller's label instead of showing an empty
                // banner.
                IdentiteConversation(emoji = "👤", nom = nom.orEmpty().ifBlank { repli.nom })
            }
            is MessageContext.Group -> {
                val nom = ConversationsApi.lire(contexte.id)?.nom?.takeIf { it.isNotBlank() }
                IdentiteConversation(emoji = "💬", nom = nom ?: repli.nom)
            }
            // No context means no lookup at all; the fallback is returned unchanged.
            MessageContext.None -> repli
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown so that cancelling the coroutine (for example when EtiquetteConversation leaves
        // the composition or its key changes) stops the lookup instead of being logged and
        // swallowed by the generic catch below.
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 identite de ${contexte.uniqueKey} : ${e.message}")
        repli
    }
}

/// Bandeau de contexte d'une conversation ouverte.
/// Indique vers quoi le message va partir, et permet de fermer.
@Composable
fun BandeauConversation(
    identite: IdentiteConversation,
    inactive: Boolean,
    /// uid du pote pour afficher son avatar, sinon l'emoji du contexte
    uidAvatar: String? = null,
    onFermer: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TogezerMint.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("Fil.bandeau"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A friend's uid takes priority over the context emoji; without one the emoji stands in
        // for the avatar.
        if (uidAvatar != null) {
            AvatarUID(uid = uidAvatar, nomConnu = identite.nom, taille = 24.dp)
        } else {
            Text(identite.emoji, fontSize = 16.sp)
        }
        Spacer(Modifier.width(8.dp))
        // Weight 1 lets the texts take whatever width is left after the avatar and the close
        // button, so a long name is ellipsized instead of pushing the button off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (inactive) "${identite.nom} (${stringResource(R.string.bande_inactive_suffixe)})"
                       else identite.nom,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = stringResource(R.string.fil_bandeau_sous_titre),
                color = TogezerMint.copy(alpha = 0.8f),
                fontSize = 10.sp
            )
        }
        IconButton(
            onClick = onFermer,
            modifier = Modifier.size(28.dp).testTag("Fil.btn.fermerBandeau")
        ) {
            // No content description is given, so screen readers announce this close button
            // without a label.
            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
        }
    }
}

/// Rangée de filtres par catégorie.
@Composable
fun RangeeCategories(active: CategorieFil?, onChoisir: (CategorieFil) -> Unit) {
    val items = listOf(
        CategorieFil.TOUS to R.string.fil_categorie_tous,
        CategorieFil.EVENTS to R.string.fil_categorie_events,
        CategorieFil.BANDES to R.string.fil_categorie_bandes,
        CategorieFil.POTES to R.string.fil_categorie_potes
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        items.forEach { (categorie, libelle) ->
            val selected = categorie == active
            Text(
                text = stringResource(libelle),
                modifier = Modifier
                    .background(
                        if (selected) TogezerMint else Color.White.copy(alpha = 0.08f),
                        RoundedCornerShape(50)
                    )
                    .clickable { onChoisir(categorie) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("TchatGZ.filtre.${categorie.name.lowercase()}"),
                color = if (selected) TogezerNight else Color.White.copy(alpha = 0.75f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/// Cible qui passe en menthe quand elle est active.
@Composable
fun CibleMessage(actif: Boolean, onSuivre: () -> Unit) {
    IconButton(
        onClick = onSuivre,
        modifier = Modifier.size(26.dp).testTag("Fil.btn.cible")
    ) {
        Icon(
            Icons.Default.FilterCenterFocus,
            contentDescription = stringResource(R.string.fil_cible),
            modifier = Modifier.size(15.dp),
            tint = if (actif) TogezerMint else Color.White.copy(alpha = 0.28f)
        )
    }
}

/// Étiquette de conversation : emoji + nom lisible. On n'affiche jamais
/// d'identifiant technique.
@Composable
fun EtiquetteConversation(contexte: MessageContext, nonLus: Int) {
    val repli = IdentiteConversation("💬", stringResource(R.string.fil_composeur_ouvrir))
    // The state is keyed on uniqueKey, so switching to another conversation resets it to null and
    // the label of the previous conversation is never shown under the new one.
    var identite by remember(contexte.uniqueKey) { mutableStateOf<IdentiteConversation?>(null) }
    LaunchedEffect(contexte.uniqueKey) {
        identite = identiteDe(contexte, repli)
    }
    // Nothing is drawn until the lookup finishes; the fallback is only shown if identiteDe returns
    // it, never as a placeholder while loading.
    val affichee = identite ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(affichee.emoji, fontSize = 10.sp)
        Spacer(Modifier.width(4.dp))
        Text(
            text = affichee.nom,
            modifier = Modifier.testTag("Fil.etiquette.${contexte.uniqueKey}"),
            color = Color.White.copy(alpha = 0.45f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Zero or negative counts hide the badge entirely.
        if (nonLus > 0) {
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.fil_nouveaux, nonLus),
                modifier = Modifier
                    .background(TogezerMint, RoundedCornerShape(50))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = TogezerNight,
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/// Nom de l'auteur. Libellé d'auteur inconnu si absent, jamais d'uid affiché.
@Composable
fun NomAuteur(uid: String?, modifier: Modifier = Modifier) {
    val inconnu = stringResource(R.string.fil_auteur_inconnu)
    var nom by remember(uid) { mutableStateOf<String?>(null) }
    LaunchedEffect(uid) {
        // A null or blank uid is never looked up, so nom stays null and the unknown-author label
        // below is shown.
        if (uid.isNullOrBlank()) return@LaunchedEffect
        val n = NomsDeComptes.nomDe(uid)
        // A blank name from the lookup becomes the unknown-author label, so the uid itself never
        // reaches the screen.
        nom = n.ifBlank { inconnu }
    }
    Text(
        text = nom ?: inconnu,
        modifier = modifier,
        color = TogezerCyan.copy(alpha = 0.85f),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/// Champ de nom de groupe. Pleine largeur, exemple discret.
@Composable
fun ChampNomDeGroupe(valeur: String, onChange: (String) -> Unit) {
    BasicTextField(
        value = valeur,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
            .padding(12.dp)
            .testTag("Fil.champ.nomGroupe"),
        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(TogezerMint),
        decorationBox = { interieur ->
            if (valeur.isEmpty()) {
                Text(
                    stringResource(R.string.fil_groupe_nommer_exemple),
                    color = Color.White.copy(alpha = 0.28f),
                    fontSize = 14.sp
                )
            }
            interieur()
        }
    )
}
