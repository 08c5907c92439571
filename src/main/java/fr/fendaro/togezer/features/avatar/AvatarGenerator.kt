/*
 * Lets the user take a source image from the gallery or a camera preview, pick a style, send the
 * image to the backend for generation and then store the returned URL as their avatar.
 * AvatarGeneratorScreen owns all screen state; it passes the progress, error and result holders as
 * MutableState objects to generateAvatar, which fills them from a coroutine so the preview
 * recomposes. The expected order is source, then generate, then "use": saveAvatar is only
 * reachable once a generated URL exists. saveAvatar merges that URL into the user's Firestore
 * document, then refreshes the public profile, shows a toast and closes the screen.
 */
package fr.fendaro.togezer.features.avatar

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Full-screen composable built from a top bar with close and "use" actions, a circular preview,
 * source buttons, a style chip row, an error line and a bottom generate button; onDismiss is
 * called by the close icon and after a successful save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AvatarGeneratorScreen(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The style only matters at the next generate tap and in the button label; changing it does
    // not clear an already generated image.
    var selectedStyle by remember { mutableStateOf(AvatarStyle.CARTOON) }
    var sourceUri by remember { mutableStateOf<Uri?>(null) }
    // Three values are kept both as a MutableState object and as a delegated var, so the
    // composable reads them directly while generateAvatar can write to the same holders from its
    // coroutine.
    val generatedImageUrlState = remember { mutableStateOf<String?>(null) }
    var generatedImageUrl by generatedImageUrlState
    val isGeneratingState = remember { mutableStateOf(false) }
    var isGenerating by isGeneratingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState

    // MARK: - Photo picker
    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A cancelled picker returns null and leaves everything unchanged; a new photo clears
            // the old result and error, because the preview below prefers the generated image over
            // the source.
            sourceUri = uri
            generatedImageUrl = null
            errorMessage = null
        }
    }

    // MARK: - Camera
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        if (bitmap != null) {
            // Sauvegarder le bitmap dans un fichier temp
            val tempFile = java.io.File(context.cacheDir, "avatar_source.jpg")
            // TakePicturePreview only yields an in-memory Bitmap, so it is written as a JPEG at
            // quality 85 into the cache; the fixed file name means each new shot overwrites the
            // previous one.
            java.io.FileOutputStream(tempFile).use { out ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
            }
            // A file URI lets generateAvatar read the shot through contentResolver exactly like a
            // gallery content URI.
            sourceUri = Uri.fromFile(tempFile)
            generatedImageUrl = null
            errorMessage = null
        }
    }

    // The "use" action in the top bar is disabled until generatedImageUrl is set, so saveAvatar
    // never receives null from here.
    Scaffold(
        topBar = {
            TopAppBar(
                title = avatarGeneratorTextLambda,
                navigationIcon = {
                    IconButton(onClick = onDismiss, content = closeIconLambda)
                },
                actions = {
                    TextButton(
                        onClick = {
                            // Sauvegarder l'avatar dans Firestore
                            saveAvatar(scope, generatedImageUrl, context, onDismiss)
                        },
                        enabled = generatedImageUrl != null
                    ) {
                        // The label color mirrors the enabled state by hand, turning
                        // near-transparent while there is nothing to save.
                        Text(
                            stringResource(R.string.avatargenerator_utiliser),
                            color = if (generatedImageUrl != null) TogezerCyan
                            else OnSurfaceMuted.copy(alpha = 0.2f),
                            fontWeight = FontWeight.Bold
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark,
                    titleContentColor = OnBackground
                )
            )
        },
        containerColor = BackgroundDark
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(BackgroundDark),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(16.dp))

            // Zone de prévisualisation
            Box(
                modifier = Modifier
                    .size(220.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.04f)),
                contentAlignment = Alignment.Center
            ) {
                // The branches are checked in order, so while generating the spinner hides any
                // image, and once a result exists the source photo is no longer shown until a new
                // source is picked.
                when {
                    isGenerating -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(40.dp),
                            color = TogezerViolet
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.avatargenerator_generation_en_cours),
                            color = OnSurfaceMuted,
                            fontSize = 12.sp
                        )
                    }
                    // Coil loads the remote URL returned by the backend and crops it into the
                    // circle.
                    generatedImageUrl != null -> AsyncImage(
                        model = generatedImageUrl,
                        contentDescription = stringResource(R.string.avatargenerator_avatar_genere),
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    // Coil also accepts the Uri directly, so both gallery content URIs and the
                    // cached camera file display here.
                    sourceUri != null -> AsyncImage(
                        model = sourceUri,
                        contentDescription = stringResource(R.string.avatargenerator_photo_source),
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.08f)),
                        contentScale = ContentScale.Crop
                    )
                    else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Placeholder shown only when there is no source, no result and no
                        // generation in progress.
                        Text("📸", fontSize = 48.sp)
                        Text(stringResource(R.string.avatargenerator_choisis_une_photo), color = OnSurfaceMuted, fontSize = 13.sp)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Boutons photo
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Galerie
                OutlinedButton(
                    onClick = { pickImageLauncher.launch("image/*") },
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = OnSurfaceMuted
                    ),
                    content = galleryButtonContent
                )
                // Caméra
                OutlinedButton(
                    onClick = { takePictureLauncher.launch(null) },
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = OnSurfaceMuted
                    ),
                    content = selfieButtonContent
                )
            }

            Spacer(Modifier.height(24.dp))

            // Sélecteur de style
            Text(
                "STYLE",
                color = OnSurfaceMuted.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.6.sp,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))

            // One chip per AvatarStyle entry, in enum order; tapping a chip only changes
            // selectedStyle and its highlight colors.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(AvatarStyle.entries) { style ->
                    val isSelected = selectedStyle == style
                    Surface(
                        onClick = { selectedStyle = style },
                        shape = RoundedCornerShape(20.dp),
                        color = if (isSelected) TogezerViolet.copy(alpha = 0.2f)
                        else Color.White.copy(alpha = 0.06f),
                        border = androidx.compose.foundation.BorderStroke(
                            1.dp,
                            if (isSelected) TogezerViolet.copy(alpha = 0.4f)
                            else Color.White.copy(alpha = 0.08f)
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Each chip shows the style's emoji and label; apiStyle, the value
                            // sent to the backend, is not displayed.
                            Text(style.emoji, fontSize = 16.sp)
                            Text(
                                style.label,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (isSelected) OnBackground else OnSurfaceMuted
                            )
                        }
                    }
                }
            }

            // Erreur
            errorMessage?.let { error ->
                Spacer(Modifier.height(12.dp))
                // Shown only while errorMessage is non-null; picking a new source or starting a
                // generation clears it.
                Text(
                    "⚠️ $error",
                    color = fr.fendaro.togezer.ui.theme.Error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
            }

            // Inside the full-size Column this weighted spacer takes all leftover height, pinning
            // the generate button near the bottom.
            Spacer(Modifier.weight(1f))

            // Bouton générer
            Button(
                onClick = {
                    generateAvatar(scope, sourceUri, context, isGeneratingState, errorMessageState, selectedStyle, generatedImageUrlState)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .height(52.dp),
                enabled = sourceUri != null && !isGenerating,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The Button container is transparent with zero padding so this Box paints the
                // gradient; it uses the same condition as enabled, falling back to a flat 5% white
                // when disabled.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = if (sourceUri != null && !isGenerating)
                                Brush.linearGradient(listOf(TogezerViolet, TogezerPink))
                            else
                                Brush.linearGradient(listOf(
                                    Color.White.copy(alpha = 0.05f),
                                    Color.White.copy(alpha = 0.05f)
                                )),
                            shape = RoundedCornerShape(14.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The text color depends only on sourceUri, so it stays white during
                    // generation even though the background turns dim.
                    Text(
                        "${selectedStyle.emoji}  Générer mon avatar",
                        color = if (sourceUri != null) Color.White
                        else OnSurfaceMuted.copy(alpha = 0.3f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Reads the source image, Base64-encodes it, posts it with the style to the avatar endpoint and
 * writes the outcome into the three state holders; every outcome ends with exactly one of result
 * or error set.
 */
private fun generateAvatar(
    scope: CoroutineScope,
    sourceUri: Uri?,
    context: android.content.Context,
    isGenerating: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    selectedStyle: AvatarStyle,
    generatedImageUrl: MutableState<String?>
) {
    // Without a source nothing happens; the generate button is disabled in that case anyway.
    val uri = sourceUri ?: return
    scope.launch {
        // Setting this first disables the generate button and shows the spinner, blocking a second
        // concurrent request until it is reset below.
        isGenerating.value = true
        errorMessage.value = null

        try {
            // Convertir URI en Base64
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: throw Exception("Impossible de lire l'image")
            // The whole image is held in memory; Base64 turns every 3 bytes into 4 characters, so
            // a 300,000-byte photo becomes 400,000 characters plus the prefix.
            val bytes = inputStream.readBytes()
            inputStream.close()
            // The data-URL prefix always says image/jpeg, whatever format the picked file actually
            // has.
            val base64 = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)

            // The request body carries only the data URL and the selected style's apiStyle value.
            val body = JSONObject().apply {
                put("imageBase64", base64)
                put("style", selectedStyle.apiStyle)
            }

            val result = TogezerApi.post("/avatar/generate", body)

            // result is handled as a Kotlin Result: a success payload is a JSON object, a failure
            // is reported through its message.
            result.fold(
                onSuccess = { json ->
                    val outputUrl = json.optString("outputUrl", "")
                    if (outputUrl.isNotBlank()) {
                        // optString defaults to an empty string, so a missing outputUrl key and a
                        // blank one both end in the "no image generated" message.
                        generatedImageUrl.value = outputUrl
                    } else {
                        errorMessage.value = "Aucune image générée"
                    }
                },
                onFailure = { error ->
                    errorMessage.value = error.message ?: "Erreur de génération"
                }
            )
        } catch (e: Exception) {
            // Catches the unreadable-image case thrown above as well as any exception raised while
            // reading or posting.
            errorMessage.value = e.message ?: "Erreur"
        }
        // Reached after success, reported failure or caught exception alike, so the spinner always
        // stops and the button re-enables.
        isGenerating.value = false
    }
}

/**
 * Writes the generated URL to the signed-in user's document and, on success, refreshes the public
 * profile, confirms with a toast and closes the screen.
 */
internal fun saveAvatar(
    scope: kotlinx.coroutines.CoroutineScope,
    generatedImageUrl: String?,
    context: android.content.Context,
    onDismiss: () -> Unit
) {
    // A null URL makes this a no-op; the caller only enables the action once a URL exists.
    val url = generatedImageUrl ?: return
    scope.launch {
        // With no signed-in user the coroutine returns without writing or giving any feedback.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
        // SetOptions.merge() updates only avatarURL and avatarUpdatedAt and keeps every other
        // field of users/{uid}; the timestamp comes from the device clock.
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .set(
                mapOf(
                    "avatarURL" to url,
                    "avatarUpdatedAt" to Timestamp.now()
                ),
                SetOptions.merge()
            )
            .addOnSuccessListener {
                // The success listener is not a suspend context, so the profile refresh is
                // launched as a separate coroutine; the toast and onDismiss run without waiting
                // for it.
                scope.launch { refreshAvatarProfile() }
                Toast.makeText(context, "Avatar sauvegardé !", Toast.LENGTH_SHORT).show()
                // The screen closes only after Firestore reports success.
                onDismiss()
            }
    }
}

/** Relit le profil public du compte après le changement d'avatar (nom, photo vus des autres). */
private suspend fun refreshAvatarProfile() = ProfilsPublics.demanderProjection("avatar")

/**
 * Top bar title as two stacked lines: a bold title and a small, faint subtitle.
 */
internal val avatarGeneratorTextLambda: @Composable () -> Unit = {
    Column {
        Text(stringResource(R.string.avatargenerator_avatar_ia), fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.avatargenerator_propulse_par_flux), fontSize = 10.sp, color = OnSurfaceMuted.copy(alpha = 0.35f))
    }
}

/**
 * The close icon's content description comes from the shared R.string.close resource.
 */
internal val closeIconLambda: @Composable () -> Unit = { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted) }

/**
 * Typed with a RowScope receiver because OutlinedButton lays out its content in a Row; icon and
 * label are separated by a 6 dp spacer.
 */
internal val galleryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PhotoLibrary, stringResource(R.string.aisocialfeatures_galerie), Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.profile_bibliotheque), fontSize = 12.sp)
}

/**
 * Uses the same string for the icon's content description and the visible label.
 */
internal val selfieButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CameraAlt, stringResource(R.string.profile_selfie), Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.profile_selfie), fontSize = 12.sp)
}
