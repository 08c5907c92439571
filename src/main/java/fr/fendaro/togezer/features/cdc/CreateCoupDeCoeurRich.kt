/*
 * Collects the fields of a new coup de cœur and hands them to the caller as a CDCDraft. Everything
 * lives in local remembered state. The mood row, the tag editor and the visibility chips exist
 * only for the Avance source, so a Simple draft always carries no tags, no mood and Public
 * visibility. Publishing sets publishing to true and passes onPublish a callback that sets it back
 * to false; that callback is the only thing that re-enables the button.
 */
package fr.fendaro.togezer.features.cdc

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Composeur d'un coup de cœur. Le simple demande titre, texte, adresse et une photo ; l'avancé ajoute
 * l'humeur (qui devient un tag), les tags et la visibilité. Publier rend un [CDCDraft].
 */
@Composable
fun CreateCoupDeCoeurRich(source: CDCSource, onDismiss: () -> Unit, onPublish: (CDCDraft, () -> Unit) -> Unit) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var tagText by remember { mutableStateOf("") }
    val tags = remember { mutableStateListOf<String>() }
    val selectedMood = remember { mutableStateOf<CDCMood?>(null) }
    var visibility by remember { mutableStateOf(CDCVisibility.Public) }
    var publishing by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null, which leaves any photo already chosen in place.
    val choisirPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) photo = it }
    val moods: Array<Any?> = remember { CDCMood.entries.toTypedArray() }

    Column(
        Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row {
            Box(Modifier.weight(1f)) { CreateCoupDeCoeurRichSingletons.nouveauTitleText() }
            IconButton(onClick = onDismiss, content = CreateCoupDeCoeurRichSingletons.annulerIcon)
        }
        OutlinedTextField(title, { title = it }, label = { Text("Titre") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(description, { description = it }, label = { Text("Pourquoi tu as aimé") }, minLines = 3, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(address, { address = it }, label = { Text("Adresse") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // photo is copied to a local val so the null check can smart-cast; Kotlin does not
        // smart-cast a delegated property.
        val choisie = photo
        // With no photo there is a single add button. With a photo there is a 72.dp thumbnail, a
        // button to pick another one and a button to remove it.
        if (choisie == null) {
            Surface(onClick = { choisirPhoto.launch("image/*") }, shape = RoundedCornerShape(12.dp), color = TogezerPink.copy(alpha = 0.08f),
                modifier = Modifier.fillMaxWidth(), content = CoupDeCoeurSingletons.addPhotoButton)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(choisie, null, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)))
                TextButton(onClick = { choisirPhoto.launch("image/*") }, content = CoupDeCoeurSingletons.editerText)
                TextButton(onClick = { photo = null }, content = CoupDeCoeurSingletons.retirerText)
            }
        }
        if (source == CDCSource.Avance) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Mood chips are built from moods by index, and every chip reads and writes the
                // same selectedMood state.
                items(moods.size, contentType = CreateCoupDeCoeurRichMoodItemsContentType(CreateCoupDeCoeurRichMoodItemsKeyDefault, moods)) { i ->
                    CreateCoupDeCoeurRichMoodItemsContent(moods, selectedMood)(this, i)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(tagText, { tagText = it }, label = { Text("Tag") }, singleLine = true, modifier = Modifier.weight(1f))
                // A tag is trimmed and loses one leading "#". Empty results and exact duplicates
                // are ignored, and the field is cleared either way. Example: " #Brunch " adds
                // "Brunch", while a lone "#" adds nothing.
                TextButton(onClick = {
                    val t = tagText.trim().removePrefix("#")
                    if (t.isNotEmpty() && t !in tags) tags.add(t)
                    tagText = ""
                }) { Text("+", color = TogezerPink) }
            }
            if (tags.isNotEmpty()) {
                // Takes a snapshot of the tags for this composition, so the row indexes into a
                // stable list.
                val liste = tags.toList()
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(liste.size, contentType = CreateCoupDeCoeurRichTagItemsContentType(CreateCoupDeCoeurRichTagItemsKeyDefault, liste)) { i ->
                        CreateCoupDeCoeurRichTagItemsContent(liste)(this, i)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is drawn per CDCVisibility. Exactly one chip is selected, because
                // visibility holds a single value.
                CDCVisibility.entries.forEach { v ->
                    FilterChip(selected = visibility == v, onClick = { visibility = v }, label = { Text(v.label) })
                }
            }
        }
        // The text fields are trimmed on publish, and the mood's label is appended to the tags.
        // Example: tags [Brunch] with mood Chill give [Brunch, Chill]; the mood itself is passed
        // as well. The button is enabled only when the title is non-blank and nothing is being
        // published.
        Button(
            onClick = {
                publishing = true
                val mood = selectedMood.value
                onPublish(CDCDraft(title.trim(), description.trim(), tags.toList() + listOfNotNull(mood?.label), address.trim(), visibility, mood, photo)) { publishing = false }
            },
            enabled = title.isNotBlank() && !publishing,
            colors = ButtonDefaults.buttonColors(containerColor = TogezerPink),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Publier", color = Color.White) }
    }
}
