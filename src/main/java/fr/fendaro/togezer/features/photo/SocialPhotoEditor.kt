/*
 * Edits a photo: loads it from its URL, applies a colour filter, lets the user draw strokes and
 * place text, badge and sticker overlays, and can swap the photo for an AI-retouched version. All
 * edits live in Compose state inside SocialPhotoEditor. Overlays are Calque composables, and
 * strokes are drawn on a Canvas over the photo. Finish calls rendre, which replays the filter,
 * strokes and overlays onto a bitmap at the photo's own resolution, mapping screen coordinates
 * through the measured view size, and passes the result to onDone.
 */
package fr.fendaro.togezer.features.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import android.util.Base64
import android.widget.Toast
import androidx.compose.ui.platform.LocalContext
import fr.fendaro.togezer.features.extra.SocialAIService
import fr.fendaro.togezer.features.social.BADGES
import fr.fendaro.togezer.features.social.STICKERS
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pen colours as ARGB values held in Longs. The first one is the default. They are converted with
 * Color(Long) for the screen and toInt() for the Android Paint.
 */
private val COULEURS = listOf(0xFFFFFFFF, 0xFF000000, 0xFF3AF4B0, 0xFFF14F9B, 0xFF0BF7F8, 0xFFEFC245, 0xFFFF6B6B)

/**
 * Éditeur de photo : filtres, textes, stickers et badges (déplacés, agrandis, tournés aux doigts),
 * dessin à main levée, retouche IA (améliorer, détourer) ; « Terminer » rend le tout dans une nouvelle image.
 */
@Composable
fun SocialPhotoEditor(photoUrl: String, onCancel: () -> Unit, onDone: (Bitmap) -> Unit) {
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // Any failure while loading or decoding leaves photo null, which keeps Finish and the AI
    // buttons disabled; decodeByteArray also returns null for bytes it can't decode.
    LaunchedEffect(photoUrl) { photo = runCatching { loadPhotoBytes(photoUrl).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull() }
    var mode by remember { mutableStateOf(EditorMode.Filter) }
    var filtre by remember { mutableStateOf(SocialFilter.None) }
    val calques = remember { mutableStateListOf<PhotoOverlayItem>() }
    val traits = remember { mutableStateListOf<DrawingPath>() }
    // Points of the stroke being drawn; it moves into traits when the drag ends.
    var trait by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var couleur by remember { mutableStateOf(COULEURS.first()) }
    // The overlay open in the text dialog; it may be a new item that isn't in calques yet.
    var texte by remember { mutableStateOf<PhotoOverlayItem?>(null) }
    var brouillon by remember { mutableStateOf("") }
    // Measured size of the photo box in pixels; rendre needs it to map screen coordinates to photo
    // pixels.
    var taille by remember { mutableStateOf(IntSize.Zero) }
    val densite = LocalDensity.current.density
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var retouche by remember { mutableStateOf(false) }
    // La photo part en base64 à l'IA ; l'image rendue (outputUrl) remplace la photo, les calques restent.
    fun retoucher(appel: suspend (String) -> String?) {
        // Nothing happens until a photo is loaded.
        val p = photo ?: return
        // retouche disables both AI buttons until the call finishes, so two retouches can't
        // overlap.
        retouche = true
        scope.launch {
            // PNG-encoding a full photo is CPU work, so it runs on the Default dispatcher; NO_WRAP
            // keeps the base64 text on a single line.
            val base64 = withContext(Dispatchers.Default) {
                Base64.encodeToString(ByteArrayOutputStream().also { p.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)
            }
            // A null URL from the service and a failed download or decode both give null. That
            // shows the toast and keeps the current photo; overlays and strokes are untouched
            // either way.
            val rendue = appel(base64)?.let { url -> runCatching { loadPhotoBytes(url).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull() }
            if (rendue != null) photo = rendue else Toast.makeText(context, "Retouche IA indisponible", Toast.LENGTH_SHORT).show()
            retouche = false
        }
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onCancel, content = ComposableSingletonsSocialPhotoEditorKt.cancelIcon)
            Box(Modifier.weight(1f)) { ComposableSingletonsSocialPhotoEditorKt.editerLaPhotoTitle() }
            // Rendering uses the view size and density at the moment Finish is tapped, so the
            // result depends on the on-screen layout.
            TextButton(enabled = photo != null, onClick = { photo?.let { onDone(rendre(it, filtre, calques, traits, taille, densite)) } },
                content = ComposableSingletonsSocialPhotoEditorKt.finishLabel)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(enabled = photo != null && !retouche, onClick = { retoucher(SocialAIService::enhanceImage) }) { Text("✨ Améliorer", color = Color.White) }
            TextButton(enabled = photo != null && !retouche, onClick = { retoucher(SocialAIService::removeBackground) }) { Text("✂️ Détourer", color = Color.White) }
        }
        // onSizeChanged records the box size that rendre later divides by.
        Box(Modifier.weight(1f).fillMaxWidth().onSizeChanged { taille = it }, contentAlignment = Alignment.Center) {
            // FillBounds stretches the photo over the whole box, so screen and photo coordinates
            // differ by separate x and y factors, which is what rendre assumes.
            photo?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds,
                colorFilter = ColorFilter.colorMatrix(androidx.compose.ui.graphics.ColorMatrix(filtre.toColorMatrix().array))) }
            // Drag input is attached only in Draw mode, so in other modes touches reach the
            // overlays. Keying on couleur restarts the detector so new strokes use the current
            // colour. The stroke in progress is drawn along with the finished ones, and strokes
            // with fewer than two points are skipped.
            Canvas(Modifier.fillMaxSize().then(if (mode == EditorMode.Draw) Modifier.pointerInput(couleur) {
                // Stroke width is 3 dp converted to pixels with the density.
                detectDragGestures(onDragStart = { trait = listOf(it) }, onDragEnd = { traits += DrawingPath(points = trait, color = couleur, lineWidth = 3f * densite); trait = emptyList() }) { c, _ -> trait = trait + c.position }
            } else Modifier)) {
                (traits + DrawingPath(points = trait, color = couleur, lineWidth = 3f * densite)).filter { it.points.size > 1 }.forEach { p ->
                    drawPath(Path().apply { moveTo(p.points[0].x, p.points[0].y); p.points.drop(1).forEach { lineTo(it.x, it.y) } }, Color(p.color), style = Stroke(p.lineWidth))
                }
            }
            // key(item.id) keeps each Calque's remembered gesture state with its item when the
            // list changes or an item is replaced after a text edit. Only text overlays open the
            // edit dialog on tap.
            calques.forEach { item -> key(item.id) { Calque(item) { if (item.kind == PhotoOverlayItem.OverlayKind.Text) { texte = item; brouillon = item.text } } } }
        }
        // The selected tab is mode.ordinal, which lines up because the tabs are built in
        // EditorMode.entries order.
        TabRow(mode.ordinal, containerColor = Color.Black) {
            EditorMode.entries.forEach { m -> Tab(mode == m, { mode = m }, text = { Text(m.label) }, icon = { Icon(m.icon, null) }) }
        }
        Box(Modifier.fillMaxWidth().height(72.dp).padding(8.dp), contentAlignment = Alignment.Center) {
            when (mode) {
                EditorMode.Filter -> LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val barre = FilterToolbarItem(SocialFilter.entries.toTypedArray(), filtre) { filtre = it }
                    items(SocialFilter.entries.size) { i -> barre(this, i) }
                }
                EditorMode.Text -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The new text item is added to calques only once the dialog is confirmed with
                    // non-blank text.
                    Button(onClick = { texte = PhotoOverlayItem(kind = PhotoOverlayItem.OverlayKind.Text, text = ""); brouillon = "" }, content = ComposableSingletonsSocialPhotoEditorKt.ajouterDuTexteLabel)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(start = 8.dp)) {
                        // Badges are added at 16 sp and get a tinted background in Calque.
                        val badges = TextToolbarBadgeItem(BADGES) { calques += PhotoOverlayItem(kind = PhotoOverlayItem.OverlayKind.Badge, text = it, fontSize = 16f) }
                        items(BADGES.size) { i -> with(badges) { Item(i) } }
                    }
                }
                EditorMode.Sticker -> LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Stickers are added at 48 sp, with no background.
                    val stickers = StickerToolbarItemContent(STICKERS) { calques += PhotoOverlayItem(kind = PhotoOverlayItem.OverlayKind.Sticker, text = it, fontSize = 48f) }
                    items(STICKERS.size) { i -> with(stickers) { Item(i) } }
                }
                EditorMode.Draw -> Row(verticalAlignment = Alignment.CenterVertically) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f)) {
                        val pastilles = DrawToolbarItemContent(COULEURS, { couleur = it }, couleur)
                        items(COULEURS.size) { i -> pastilles(this, i) }
                    }
                    // Clears the finished strokes only; overlays and the filter stay.
                    TextButton(onClick = { traits.clear() }, content = ComposableSingletonsSocialPhotoEditorKt.effacerToutLabel)
                }
            }
        }
    }

    // Confirm replaces the item with the same id, which keeps its stored position and size, or
    // appends it when it is new; blank text can't be confirmed. The dismiss button deletes an
    // existing item, and for a new one it only cancels.
    texte?.let { item ->
        AlertDialog(
            onDismissRequest = { texte = null },
            title = ComposableSingletonsSocialPhotoEditorKt.editerLeTexteTitle,
            text = { OutlinedTextField(brouillon, { brouillon = it }, singleLine = true) },
            confirmButton = { TextButton(enabled = brouillon.isNotBlank(), onClick = {
                val i = calques.indexOfFirst { it.id == item.id }
                if (i >= 0) calques[i] = item.copy(text = brouillon) else calques += item.copy(text = brouillon)
                texte = null
            }, content = ComposableSingletonsSocialPhotoEditorKt.validateLabel) },
            dismissButton = {
                if (calques.any { it.id == item.id }) TextButton(onClick = { calques.removeAll { it.id == item.id }; texte = null }, content = ComposableSingletonsSocialPhotoEditorKt.deleteLabel)
                else TextButton(onClick = { texte = null }, content = ComposableSingletonsSocialPhotoEditorKt.cancelTexteLabel)
            },
        )
    }
}

/** Un calque posé sur la photo ; les gestes le déplacent, l'agrandissent et le tournent. */
@Composable
private fun Calque(item: PhotoOverlayItem, onTap: () -> Unit) {
    // Gesture state starts from the item's stored offset, scale and rotation. It is remembered
    // without keys, so it survives recomposition as long as this Calque stays in composition.
    val x = remember { mutableStateOf(item.offsetX) }; val y = remember { mutableStateOf(item.offsetY) }
    val s = remember { mutableStateOf(item.scale) }; val r = remember { mutableStateOf(item.rotationDeg) }
    // The graphicsLayer block reads the state while drawing, so a gesture only redraws the layer.
    // Badges get a translucent background and padding. Tap detection and OverlayViewGestureHandler
    // sit in separate pointerInput modifiers keyed on item.id.
    Text(
        item.text, color = Color(item.color), fontSize = item.fontSize.sp, fontWeight = FontWeight(item.fontWeightVal),
        modifier = Modifier.graphicsLayer { translationX = x.value; translationY = y.value; scaleX = s.value; scaleY = s.value; rotationZ = r.value }
            .then(if (item.kind == PhotoOverlayItem.OverlayKind.Badge) Modifier.background(Color(0xFF3AF4B0).copy(alpha = 0.3f)).padding(6.dp) else Modifier)
            .pointerInput(item.id) { detectTapGestures(onTap = { onTap() }) }
            .pointerInput(item.id, OverlayViewGestureHandler(item, x, y, s, r)),
    )
}

/** La photo à sa taille d'origine avec le filtre, les traits et les calques, remis à l'échelle de l'écran. */
private fun rendre(photo: Bitmap, filtre: SocialFilter, calques: List<PhotoOverlayItem>, traits: List<DrawingPath>, vue: IntSize, densite: Float): Bitmap {
    // The output has the photo's own dimensions, not the screen's, and the filter is applied
    // through a ColorMatrixColorFilter.
    val sortie = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(sortie)
    c.drawBitmap(photo, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(filtre.toColorMatrix()) })
    // With no measured view the scale factors would divide by zero, so only the filtered photo is
    // returned, without strokes or overlays.
    if (vue.width == 0 || vue.height == 0) return sortie
    // Example: a 3000 × 2000 photo in a 1000 × 500 view gives ex = 3 and ey = 4.
    val ex = photo.width / vue.width.toFloat(); val ey = photo.height / vue.height.toFloat()
    traits.filter { it.points.size > 1 }.forEach { p ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.color.toInt(); strokeWidth = p.lineWidth * ex; style = Paint.Style.STROKE }
        p.points.zipWithNext().forEach { (a, b) -> c.drawLine(a.x * ex, a.y * ey, b.x * ex, b.y * ey, paint) }
    }
    calques.forEach {
        // Text size multiplies the overlay's size by the display density, then by ex to reach
        // photo pixels. Weights of 600 or more use fake bold, and centred alignment places the
        // text around the origin.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = it.color.toInt(); textSize = it.fontSize * densite * ex; isFakeBoldText = it.fontWeightVal >= 600; textAlign = Paint.Align.CENTER }
        c.save()
        // Offsets are measured from the view centre, where the overlays sit in the Box. With the
        // 1000 × 500 view above and an offset of (100, −50), the origin moves to (1800, 800).
        c.translate(vue.width / 2f * ex + it.offsetX * ex, vue.height / 2f * ey + it.offsetY * ey)
        // Rotation and scale apply around that origin; save and restore keep each overlay's
        // transform from carrying over to the next one.
        c.rotate(it.rotationDeg); c.scale(it.scale, it.scale)
        // Lowering the baseline by a third of the text size roughly centres the glyphs vertically
        // on the origin.
        c.drawText(it.text, 0f, paint.textSize / 3f, paint)
        c.restore()
    }
    return sortie
}
