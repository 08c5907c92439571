/*
 * Lets a user pick an image from the device and attach it to an event's photo gallery. The chosen
 * image is decoded to a bitmap off the main thread, uploaded through uploadBitmap, and its URL
 * recorded through addPhotoUrl. Only when both succeed does the caller get the old list plus the
 * new URL; otherwise a toast reports failure. The envoi flag covers the whole chain and drives
 * both the spinner and the disabled button.
 */
package fr.fendaro.togezer.features.detail

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import fr.fendaro.togezer.features.photo.addPhotoUrl
import fr.fendaro.togezer.features.photo.uploadBitmap
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import fr.fendaro.togezer.features.detail.`ComposableSingletons$EventPhotoGalleryScreenKt` as P

/**
 * « Ajouter une photo » à la galerie d'un événement : une image choisie dans le téléphone, envoyée
 * sous events/{id}/photos/ et ajoutée à events/{id}.photoURLs ; [onPhotosChanged] reçoit la liste.
 */
@Composable
fun EventPhotoAddButton(eventId: String, photoURLs: List<String>, onPhotosChanged: (List<String>) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True from the start of decoding until the outcome is known; remembered so it survives
    // recomposition.
    val envoi = remember { mutableStateOf(false) }
    val choix = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            envoi.value = true
            // Any exception while opening or decoding becomes null, as does a stream that cannot
            // be opened, so both cases fall through to the toast.
            val bitmap = withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull() }
            val url = bitmap?.let { uploadBitmap(FirebaseStorage.getInstance(), eventId, it) }
            // The new list is built, not stored here, so the caller must feed it back as
            // photoURLs; e.g. [a, b] becomes [a, b, url].
            if (url != null && runCatching { addPhotoUrl(FirebaseFirestore.getInstance(), eventId, url) }.isSuccess) onPhotosChanged(photoURLs + url)
            else Toast.makeText(context, "La photo n'a pas pu être ajoutée.", Toast.LENGTH_SHORT).show()
            envoi.value = false
        }
    }
    // Disabled while envoi is true, so a second pick cannot start during an upload.
    Button(onClick = { choix.launch("image/*") }, enabled = !envoi.value, modifier = Modifier.padding(horizontal = 20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)) {
        if (envoi.value) CircularProgressIndicator(Modifier.padding(end = 8.dp), color = Color.White, strokeWidth = 2.dp)
        P.ajouterUnePhotoLabel(this)
    }
}
