/*
 * Shows an event's photos in a three-column grid with a full-screen viewer and per-photo edit and
 * delete menus, plus the Firestore and Storage helpers those actions use. The photo list comes
 * from the caller as photoURLs, and changes are reported through onPhotosChanged instead of being
 * kept here. PhotoGridItemContent builds each cell from the URL list, Firestore, the event id and
 * the fullscreenURL and editingURL holders. Setting one of those holders opens the matching
 * dialog. An edited photo goes to uploadEditedPhoto along with the bitmap, the current list and
 * the URL of the photo being replaced.
 */
package fr.fendaro.togezer.features.photo

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import fr.fendaro.togezer.core.FeatureFlags
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Retire une photo de l'événement (`events/{id}.photoURLs`). */
internal suspend fun deleteEventPhotoByUrl(db: FirebaseFirestore, eventId: String, url: String) { RemovePhotoUrlTask(db, eventId, url)().await() }

/** Retire l'ancienne photo avant d'ajouter sa version éditée. */
internal suspend fun deleteOldPhoto(db: FirebaseFirestore, eventId: String, url: String) { DeletePhotoUrlTask(db, eventId, url)().await() }

/**
 * Builds an AddPhotoUrlTask, invokes it and suspends until its task completes; a task failure
 * surfaces as an exception from await.
 */
internal suspend fun addPhotoUrl(db: FirebaseFirestore, eventId: String, newUrl: String) { AddPhotoUrlTask(db, eventId, newUrl)().await() }

/** Envoie la photo en JPEG sous `events/{id}/photos/` ; son URL, ou null si l'envoi échoue. */
internal suspend fun uploadBitmap(storage: FirebaseStorage, eventId: String, bitmap: Bitmap): String? = try {
    // JPEG at quality 85 keeps uploads small; the whole encoded image is held in memory before
    // sending.
    val out = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    // The random UUID name gives each upload its own object, so an earlier photo is never
    // overwritten.
    val ref = storage.reference.child("events/$eventId/photos/${UUID.randomUUID()}.jpg")
    ref.putBytes(out.toByteArray()).await()
    // The download URL is fetched only after the upload completes. Cancellation is rethrown so a
    // cancelled coroutine stays cancelled; any other failure returns null.
    ref.downloadUrl.await().toString()
} catch (e: CancellationException) { throw e } catch (e: Exception) { null }

/**
 * Les photos d'un événement en grille de 3 : une photo s'ouvre en plein écran ; son menu l'édite
 * (éditeur photo, si activé) puis remplace l'originale, ou la supprime.
 */
@Composable
fun EventPhotoGalleryBlock(eventId: String, photoURLs: List<String>, onPhotosChanged: (List<String>) -> Unit) {
    val db = remember { FirebaseFirestore.getInstance() }
    val storage = remember { FirebaseStorage.getInstance() }
    val scope = rememberCoroutineScope()
    // A non-null URL opens the full-screen viewer, and editingURL opens the editor the same way.
    val fullscreenURL = remember { mutableStateOf<String?>(null) }
    val editingURL = remember { mutableStateOf<String?>(null) }
    val isUploading = remember { mutableStateOf(false) }
    val content = PhotoGridItemContent(photoURLs, scope, photoURLs, db, eventId, onPhotosChanged, fullscreenURL, editingURL)
    // The grid gets a bounded height of at most 420 dp and scrolls within it.
    LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().heightIn(max = 420.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // URLs are the item keys, so each URL must appear only once; a duplicate key makes the
        // lazy grid throw.
        items(photoURLs.size, key = { photoURLs[it] }) { i -> content(this, i) }
    }
    fullscreenURL.value?.let { url ->
        Dialog(onDismissRequest = { fullscreenURL.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // Fit shows the whole photo on a black background, unlike the cropped grid cells.
                AsyncImage(url, null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                IconButton(onClick = { fullscreenURL.value = null }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), content = ComposableSingletonsEventPhotoGalleryBlockKt.closeIcon)
                TextButton(onClick = { fullscreenURL.value = null }, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp), content = ComposableSingletonsEventPhotoGalleryBlockKt.fermerLabel)
            }
        }
    }
    editingURL.value?.let { url ->
        Dialog(onDismissRequest = { editingURL.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The editor closes before the upload starts, and the upload runs in the composable's
            // scope, so it is cancelled if the gallery leaves composition.
            SocialPhotoEditor(url, onCancel = { editingURL.value = null }, onDone = { edited ->
                editingURL.value = null
                scope.launch { uploadEditedPhoto(storage, eventId, edited, photoURLs, onPhotosChanged, isUploading, db, url) }
            })
        }
    }
}

/** Une case de la grille : la photo, et son menu (éditer si l'éditeur est activé, supprimer). */
@Composable
internal fun PhotoCell(url: String, onFullscreen: () -> Unit, onEditClick: () -> Unit, onDeleteClick: () -> Unit) {
    // The flag is read on each composition; when it is off, the menu offers only deletion.
    val editeur = FeatureFlags.isEnabled(LocalContext.current, FeatureFlags.Flag.PHOTO_EDITOR)
    var menu by remember { mutableStateOf(false) }
    // Tapping the picture opens it full screen; the options icon in the corner has its own click
    // handler that opens the menu.
    Box(Modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp)).clickable(onClick = onFullscreen)) {
        AsyncImage(url, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) {
            Box(Modifier.clickable { menu = true }) { ComposableSingletonsEventPhotoGalleryBlockKt.optionsIcon() }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each item closes the menu before calling back, so the menu isn't left open
                // behind the editor or after a deletion.
                if (editeur) DropdownMenuItem(text = ComposableSingletonsEventPhotoGalleryBlockKt.editerLabel, leadingIcon = ComposableSingletonsEventPhotoGalleryBlockKt.editIcon,
                    onClick = { menu = false; onEditClick() })
                DropdownMenuItem(text = ComposableSingletonsEventPhotoGalleryBlockKt.supprimerLabel, leadingIcon = ComposableSingletonsEventPhotoGalleryBlockKt.deleteIcon,
                    onClick = { menu = false; onDeleteClick() })
            }
        }
    }
}
