/*
 * Renders a circular avatar for a user id, with initials or a generic glyph underneath and, when
 * the ProfilsPublics cache holds a photo, that image on top. It collects the cache's version flow
 * and uses it as a remember key, so the name and photo lookups run again whenever the version
 * changes. Each new uid also asks the cache to fetch that profile.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerCyan
import androidx.compose.runtime.LaunchedEffect

/**
 * Avatar rond d'un UID : photo si connue de l'annuaire [ProfilsPublics],
 * sinon initiales du nom, et à défaut d'identité une icône générique.
 * La demande de lookup garde l'annuaire à jour.
 */
@Composable
fun AvatarUID(
    uid: String?,
    nomConnu: String? = null,
    taille: Dp = 40.dp,
    couleur: Color = TogezerCyan,
    modifier: Modifier = Modifier,
) {
    // Observe les mises à jour du cache pour se re-composer.
    val version by ProfilsPublics.version.collectAsState()
    // Keyed on uid, so the request is sent once per distinct id rather than on every
    // recomposition; null or blank ids never trigger a lookup.
    LaunchedEffect(uid) { if (!uid.isNullOrBlank()) ProfilsPublics.demander(listOf(uid)) }
    // A non-blank cached name wins, then the caller's nomConnu, then an empty string; version in
    // the keys forces a fresh read after cache updates.
    val nom = remember(uid, nomConnu, version) { uid?.let { ProfilsPublics.nomEnCache(it) }?.takeIf { it.isNotBlank() } ?: nomConnu.orEmpty() }
    val photo = remember(uid, version) { uid?.let { ProfilsPublics.photoEnCache(it) } }
    val initiales = remember(nom) {
        // Takes the first letter of up to two non-blank words, uppercased: "jean  paul dupont"
        // gives "JP". An empty name gives an empty string, which selects the generic icon below.
        nom.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercaseChar().toString() }
    }
    Box(
        modifier = modifier
            .size(taille)
            .clip(CircleShape)
            .background(couleur.copy(alpha = 0.18f))
            .testTag("AvatarUID.${uid ?: "inconnu"}"),
        contentAlignment = Alignment.Center,
    ) {
        // Initiales (ou icône générique) en fond, photo par-dessus si dispo.
        if (initiales.isEmpty()) {
            Text(text = "👤", fontSize = (taille.value * 0.5f).sp)
        } else {
            Text(
                text = initiales,
                color = OnBackground,
                fontSize = (taille.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The image is drawn after the text, so it covers the initials; Crop fills the whole
        // circle.
        if (photo != null) {
            AsyncImage(
                model = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
