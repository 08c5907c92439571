/*
 * Holds the review model and its Compose UI: a star row, a full-screen sheet where the user picks
 * 1–5 stars, writes a comment and can take a camera photo, and a row that shows one stored review.
 * The sheet builds a PlaceReview from its local state and base64-encodes any photo as JPEG. It
 * writes the review to a new document in the place's "reviews" subcollection, then passes the
 * review, carrying the Firestore document id, to onSave before calling onDismiss. isSaving blocks
 * a second submission and is cleared only when the write fails. Author id and name come from the
 * signed-in Firebase user and are read once.
 */
package fr.fendaro.togezer.features.spots

import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Defaults give each review a random UUID and the current time; the sheet swaps the id for the
 * Firestore document id before saving. stars depends on rating staying within 0..5.
 */
data class PlaceReview(
    val id: String = UUID.randomUUID().toString(),
    val rating: Int,
    val comment: String = "",
    val photoBase64: String? = null,
    val visitedAt: Date = Date(),
    val authorUID: String = "",
    val authorName: String = "",
) {
    /**
     * Puts rating filled stars first and pads to five with empty ones, so rating 3 gives ★★★☆☆. A
     * rating below 0 or above 5 makes repeat get a negative count and throw.
     */
    val stars: String get() = "★".repeat(rating) + "☆".repeat(5 - rating)
    /**
     * Builds a new SimpleDateFormat on each access, so no formatter instance is shared between
     * calls: day, abbreviated French month name, four-digit year.
     */
    val visitedFormatted: String
        get() = SimpleDateFormat("d MMM yyyy", Locale.FRANCE).format(visitedAt)
}

/**
 * Holds no state. Star n is filled when n ≤ rating. In interactive mode, a tap on star n reports n
 * through onRatingChanged, and the display changes only when the caller passes that value back as
 * rating.
 */
@Composable
fun StarsView(
    rating: Int,
    interactive: Boolean = false,
    size: Dp = 20.dp,
    color: Color = TogezerGold,
    onRatingChanged: (Int) -> Unit = {}
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (star in 1..5) {
            val filled = star <= rating
            val icon = if (filled) Icons.Filled.Star else Icons.Filled.StarBorder
            val modifier = Modifier
                .size(size)
                .let { if (interactive) it.clickable { onRatingChanged(star) } else it }
            Icon(
                imageVector = icon,
                contentDescription = if (interactive) "$star étoile${if (star > 1) "s" else ""}" else null,
                tint = if (filled) color else Color.White.copy(alpha = 0.25f),
                modifier = modifier
            )
        }
    }
}

/**
 * placeId picks the place whose "reviews" subcollection receives the new document. onSave and
 * onDismiss are called only after the write succeeds, and the close button calls onDismiss
 * directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceRatingSheet(
    placeName: String,
    placeCategoryEmoji: String = "📍",
    placeCategoryColor: Color = TogezerMint,
    placeId: String,
    onSave: (PlaceReview) -> Unit,
    onDismiss: () -> Unit
) {
    // 0 means no star is chosen yet, which keeps the save button disabled and its label asking for
    // a rating.
    var rating by remember { mutableStateOf(0) }
    var comment by remember { mutableStateOf("") }
    // Taken with the camera from « Ajouter une photo »; saved with the review as base64 JPEG.
    var photo: Bitmap? by remember { mutableStateOf(null) }
    // TakePicturePreview gives a small Bitmap, or null when the user backs out; on null any
    // earlier photo is kept rather than cleared.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { if (it != null) photo = it }
    var isSaving by remember { mutableStateOf(false) }
    var animateStars by remember { mutableStateOf(false) }

    // Petit rebond lors du changement de note
    LaunchedEffect(rating) {
        // Each new rating restarts this effect and cancels a pending delay. The flag stays true
        // for 300 ms, so starScale springs toward 1.2 and back, and rating 0 never bounces.
        if (rating > 0) {
            animateStars = true
            delay(300)
            animateStars = false
        }
    }

    // Applied only to filled stars; the medium-bouncy spring overshoots a little around each
    // target.
    val starScale = animateFloatAsState(
        targetValue = if (animateStars) 1.2f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "starScale"
    )

    val scope = rememberCoroutineScope()
    val db = remember { FirebaseFirestore.getInstance() }
    // Both values are remembered once per composition. With no signed-in user the uid is an empty
    // string and the name falls back to "Toi".
    val currentUid = remember { FirebaseAuth.getInstance().currentUser?.uid ?: "" }
    val currentDisplayName = remember { FirebaseAuth.getInstance().currentUser?.displayName ?: "Toi" }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ton avis", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "Annuler")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = TogezerNight)
            )
        },
        containerColor = TogezerNight
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(20.dp))

            // Header lieu
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(placeCategoryColor.copy(alpha = 0.2f), CircleShape)
                    .border(2.dp, placeCategoryColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(placeCategoryEmoji, fontSize = 30.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    placeName,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Comment s'est passée ta visite ?",
                    fontSize = 14.sp,
                    color = Color.White.copy(alpha = 0.5f)
                )
            }

            // Étoiles
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A tap on star i sets rating to i. Tapping the star already selected leaves
                // rating unchanged, so the bounce effect, keyed on rating, does not run again.
                for (i in 1..5) {
                    val filled = i <= rating
                    Icon(
                        imageVector = if (filled) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = "$i étoile${if (i > 1) "s" else ""}",
                        tint = if (filled) TogezerGold else Color.White.copy(alpha = 0.25f),
                        modifier = Modifier
                            .size(48.dp)
                            .scale(if (filled) starScale.value else 1f)
                            .clickable { rating = i }
                    )
                }
            }

            // Commentaire
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                placeholder = { Text("Partage ton expérience…") },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp),
                maxLines = 6,
                minLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = TogezerMint,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
                )
            )

            // Photo
            Surface(
                onClick = { camera.launch(null) },
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.05f),
                shape = RoundedCornerShape(12.dp)
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (photo != null) {
                        Image(
                            bitmap = photo!!.asImageBitmap(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(52.dp)
                                .background(Color.Black, RoundedCornerShape(8.dp))
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = Color.White.copy(alpha = 0.4f))
                        }
                    }
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        Text(
                            if (photo == null) "Ajouter une photo" else "Photo ajoutée",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "Optionnel - montre ta visite",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 11.sp
                        )
                    }
                    Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White.copy(alpha = 0.4f))
                }
            }

            Spacer(Modifier.weight(1f))

            // Bouton sauvegarder
            val canSave = !isSaving && rating > 0
            Button(
                onClick = {
                    if (isSaving || rating == 0) return@Button
                    isSaving = true

                    val review = PlaceReview(
                        rating = rating,
                        comment = comment.trim(),
                        visitedAt = Date(),
                        authorUID = currentUid,
                        authorName = currentDisplayName,
                        photoBase64 = photo?.let { p ->
                            val out = ByteArrayOutputStream().also { p.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                            // The photo is compressed to JPEG at quality 80 and base64-encoded
                            // with NO_WRAP, so the string has no line breaks; without a photo
                            // photoBase64 stays null.
                            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                        }
                    )

                    scope.launch {
                        // document() with no argument creates the id locally before any network
                        // call, so it can be copied into the review before the write.
                        val docRef = db.collection("places").document(placeId)
                            .collection("reviews").document()
                        val reviewWithId = review.copy(id = docRef.id)

                        // Stored field names differ from the data class: visitedAt becomes
                        // "visited" and authorUID becomes "authorId". The id is not a field
                        // because it is the document id.
                        val data = hashMapOf(
                            "rating" to reviewWithId.rating,
                            "comment" to reviewWithId.comment,
                            "visited" to reviewWithId.visitedAt,
                            "authorId" to reviewWithId.authorUID,
                            "authorName" to reviewWithId.authorName,
                            "photoBase64" to reviewWithId.photoBase64
                        )

                        // On success isSaving stays true while the sheet closes. On any exception
                        // the button is enabled again for a retry and the exception is not
                        // reported.
                        try {
                            docRef.set(data).await()
                            onSave(reviewWithId)
                            onDismiss()
                        } catch (e: Exception) {
                            isSaving = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = canSave,
                colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
                shape = RoundedCornerShape(14.dp)
            ) {
                // A spinner replaces the label while the write is in flight.
                if (isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
                } else {
                    Text(
                        if (rating == 0) "Choisis une note" else "Enregistrer mon avis",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Shows an initial avatar, the author name, the visit date and compact stars, with the comment
 * below only when it is not blank.
 */
@Composable
fun ReviewRow(review: PlaceReview) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(TogezerMint.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Shows the first character of authorName in upper case, or "?" when the name is
                // empty. A blank but non-empty name shows its first whitespace character here,
                // while the name line shows "Anonyme".
                Text(
                    review.authorName.firstOrNull()?.toString()?.uppercase() ?: "?",
                    color = TogezerMint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                val name = if (review.authorName.isBlank()) "Anonyme" else review.authorName
                Text(name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(review.visitedFormatted, color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp)
            }
            // Read-only stars at 14 dp, using StarsView's default gold.
            StarsView(rating = review.rating, size = 14.dp)
        }
        if (review.comment.isNotBlank()) {
            Text(review.comment, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
