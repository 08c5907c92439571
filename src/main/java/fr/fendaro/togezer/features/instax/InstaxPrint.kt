/*
 * Lets the user pick one of an event's photos, preview and save a print of it that carries the
 * event's replay link, open an external printing app, or search for film in the browser. The
 * chosen index and the preview flag are the only state. While the preview flag is set, the preview
 * sheet replaces the whole screen until it is dismissed. Saving runs in a coroutine that builds
 * the print image, stores it in the phone's photos and reports the outcome in a toast.
 */
package fr.fendaro.togezer.features.instax

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.features.photo.InstaxPreviewSheet
import fr.fendaro.togezer.features.photo.enregistrerDansPhotos
import fr.fendaro.togezer.features.photo.tirageInstax
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.launch

// Named InstaxPrint.kt: the compiler makes ComposableSingletons$InstaxPrintScreenKt for a file InstaxPrintScreen.kt, which the object beside holds already.

/** Appli Instax Mini Link de Fujifilm, ouverte pour imprimer ; sans elle, sa page du store. */
private const val APPLI_INSTAX = "com.fujifilm.instaxminiLink"

/**
 * Impression Instax des photos d'un événement : on choisit une photo, « Sauvegarder avec QR »
 * montre le tirage avec le QR code du replay (aperçu Instax) et l'enregistre dans les photos du
 * téléphone, et l'app Instax Mini Link imprime.
 */
@Composable
fun InstaxPrintScreen(eventId: String, eventTitle: String, eventDate: String, photos: List<String>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Index into photos, starting at 0. getOrNull turns an out-of-range index, such as 0 on an
    // empty list, into null.
    var choisie by remember { mutableIntStateOf(0) }
    var apercu by remember { mutableStateOf(false) }
    // S supplies the fixed content lambdas for the close icon, the button labels and the two info
    // panels.
    val S = `ComposableSingletons$InstaxPrintScreenKt`
    val scope = rememberCoroutineScope()
    val lien = "togezer://event/$eventId"

    // This early return shows only the preview sheet. Its dismiss brings back the picker with the
    // same photo still selected.
    if (apercu) {
        InstaxPreviewSheet(photos.getOrNull(choisie), eventTitle, eventDate, lien) { apercu = false }
        return
    }
    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🖨️ Instax Print", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, content = S.closeIcon)
        }
        if (photos.isEmpty()) Text("Aucune photo dans cet événement", color = Color.White.copy(alpha = 0.5f))
        else LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a thumbnail selects it by index. The selected one gets a mint border and the
            // others a transparent one.
            itemsIndexed(photos) { i, url ->
                AsyncImage(url, null, Modifier.size(96.dp).clip(RoundedCornerShape(8.dp))
                    .border(2.dp, if (i == choisie) TogezerMint else Color.Transparent, RoundedCornerShape(8.dp))
                    .clickable { choisie = i }, contentScale = ContentScale.Crop)
            }
        }
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.05f), content = S.commentCaMarcheContent)
        // Opens the app named by APPLI_INSTAX if it is installed, otherwise its store page through
        // a market URI. NEW_TASK lets the start work even when the context is not an activity.
        Button(
            onClick = {
                val appli = context.packageManager.getLaunchIntentForPackage(APPLI_INSTAX)
                    ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APPLI_INSTAX"))
                context.startActivity(appli.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TogezerMint), content = S.ouvrirAppInstaxLabel,
        )
        // Disabled when there are no photos. The preview opens first, while the print is built and
        // saved in the background from the selected photo, or from null if there is none.
        OutlinedButton(onClick = {
            apercu = true
            // The print as previewed, with its QR code, goes to the phone's photos.
            scope.launch {
                val tirage = tirageInstax(context, photos.getOrNull(choisie), eventTitle, eventDate, lien)
                // A null result from enregistrerDansPhotos counts as a failed save.
                val ok = enregistrerDansPhotos(context, tirage, "instax_$eventId") != null
                Toast.makeText(context, if (ok) "Tirage enregistré dans Photos" else "Impossible d'enregistrer le tirage", Toast.LENGTH_SHORT).show()
            }
        }, enabled = photos.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp), content = S.sauvegarderAvecQrLabel)
        // The film panel opens a web search in the browser as a new task.
        Surface(Modifier.fillMaxWidth().clickable {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=film+instax+mini")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.05f), content = S.acheterFilmInstaxContent)
    }
}
