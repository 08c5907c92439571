/*
 * Shows a group's shared wall where members place emoji stickers, short texts and coloured dots.
 * Each item is stored as a Firestore document under walls/{bandId}/elements. LivingWallScreen
 * keeps a snapshot listener that rebuilds the element list on every change, and places each
 * element from its x/y fractions of the measured wall size. Taps and drags on the wall become
 * fractions of that size and go, with the tool state holders, to addElement. addElement builds a
 * document for the current tool and adds it. The drag path only writes to Firestore; the wall
 * redraws when the listener delivers the new documents back.
 */
package fr.fendaro.togezer.features.social

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * Living Wall — Fresque collaborative du groupe.
 *
 * Tout le groupe peut :
 *  - Coller des stickers (emojis)
 *  - Écrire des textes
 *  - Dessiner au doigt
 *
 * Tout est horodaté et persiste. Architecture Firestore :
 * walls/{bandId}/elements/{elementId}
 */

// Ajoute un élément de l'outil courant à la position relative (x, y) du mur
internal fun addElement(
    authorUid: String, authorName: String, firestore: FirebaseFirestore, bandId: String, selectedTool: MutableState<String>,
    selectedSticker: MutableState<String>, textInput: MutableState<String>, drawColor: MutableState<String>, nx: Float, ny: Float,
) {
    // Coordinates are stored as Double, the type the listener in LivingWallScreen casts x and y
    // to. They are fractions of the wall size: a tap at (270, 480) on a 1080×1920 wall gives x =
    // 0.25, y = 0.25. They are not clamped, so a drag past an edge can store a value below 0 or
    // above 1.
    val x = nx.toDouble(); val y = ny.toDouble()
    // The state holders are read through .value here, so the values used are the current ones at
    // call time, not the ones captured when the gesture detector started. A tool other than the
    // three known names returns without writing anything.
    val data = when (selectedTool.value) {
        "sticker" -> hashMapOf<String, Any>(
            "type" to "sticker",
            "content" to selectedSticker.value,
            "authorUID" to authorUid,
            "authorName" to authorName,
            "x" to x,
            "y" to y,
            "scale" to 1.0,
            "createdAt" to Timestamp.now(),
        )
        "text" -> {
            // The text is trimmed first, so input made only of spaces counts as empty.
            val text = textInput.value.trim()
            // With empty text, the function returns before clearing the field, so nothing is
            // written and the field keeps its contents.
            if (text.isEmpty()) return
            // The field is cleared as soon as the document map is built, before the write is even
            // started.
            textInput.value = ""
            hashMapOf<String, Any>(
                "type" to "text",
                "content" to text,
                "color" to drawColor.value,
                "authorUID" to authorUid,
                "authorName" to authorName,
                "x" to x,
                "y" to y,
                "createdAt" to Timestamp.now(),
            )
        }
        "draw" -> hashMapOf<String, Any>(
            "type" to "stroke",
            "content" to "",
            "color" to drawColor.value,
            "authorUID" to authorUid,
            "authorName" to authorName,
            "x" to x,
            "y" to y,
            "createdAt" to Timestamp.now(),
        )
        else -> return
    }

    // add lets Firestore generate the element id. The returned Task is not awaited, so addElement
    // returns before the write completes.
    firestore.collection("walls").document(bandId)
        .collection("elements")
        .add(data)
}

/**
 * Builds a header, the wall and a tool panel from local state. The wall's contents come only from
 * the Firestore listener set up in the DisposableEffect.
 */
@Composable
fun LivingWallScreen(
    bandId: String,
    bandName: String = "",
    onDismiss: () -> Unit = {}
) {
    val firestore = FirebaseFirestore.getInstance()
    // When no user is signed in, the author uid falls back to an empty string and is written into
    // each new element.
    val authorUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val authorName = FirebaseAuth.getInstance().currentUser?.displayName ?: "Moi"

    var elements by remember { mutableStateOf<List<WallElement>>(emptyList()) }
    // Each setting is kept both as a MutableState holder and as a delegated var. The holders are
    // handed to addElement and the tap handler so they read live values. The vars drive the UI and
    // the pointerInput keys.
    val selectedToolState = remember { mutableStateOf("sticker") }
    var selectedTool by selectedToolState // sticker, text, draw
    val selectedStickerState = remember { mutableStateOf("❤️") }
    var selectedSticker by selectedStickerState
    val textInputState = remember { mutableStateOf("") }
    var textInput by textInputState
    val drawColorState = remember { mutableStateOf("#6B5AF6") }
    var drawColor by drawColorState
    // The size starts at 1×1 rather than zero, so fraction maths before the first onSizeChanged
    // divides and multiplies by finite numbers.
    val canvasSizeState = remember { mutableStateOf(IntSize(1, 1)) }
    var canvasSize by canvasSizeState

    // These are the emoji choices shown in the sticker picker; the chosen one is written as the
    // element content.
    val stickers = listOf("❤️","🔥","😂","🎉","⭐","💜","🌈","🎶","🍕","✈️","📸","🏆","😎","💪","🌙","☀️")
    // These colour hex strings are written into text and stroke elements and parsed again when
    // rendering.
    val colors = listOf("#6B5AF6","#FF3366","#2BD9A0","#FFD700","#3D6FFF","#FF6B35","#E91E8C","#00D2FF")

    // Écouter les éléments en temps réel
    DisposableEffect(bandId) {
        // Ordering by createdAt ascending makes later elements come last in the list. They are
        // therefore composed later in the wall Box and drawn on top.
        val listener = firestore.collection("walls").document(bandId)
            .collection("elements")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    // Each snapshot replaces the whole list. A null snapshot, which happens on a
                    // listener error, leaves the previous list in place.
                    elements = snapshot.documents.mapNotNull { doc ->
                        val data = doc.data ?: return@mapNotNull null
                        // Missing or wrongly typed fields fall back to defaults. For example, a
                        // non-Double x becomes 0.0 and puts the element at the left edge. color
                        // and scale stay null when absent.
                        WallElement(
                            id = doc.id,
                            type = data["type"] as? String ?: "",
                            authorName = data["authorName"] as? String ?: "",
                            x = data["x"] as? Double ?: 0.0,
                            y = data["y"] as? Double ?: 0.0,
                            content = data["content"] as? String ?: "",
                            color = data["color"] as? String,
                            scale = data["scale"] as? Double
                        )
                    }
                }
            }
        // Removing the listener when bandId changes or the screen leaves composition stops updates
        // for the old wall.
        onDispose { listener.remove() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0E27)),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(TogezerDark2)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow only calls onDismiss; it does not touch any wall state.
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = Color.White)
            }
            Text(
                "🎨 $bandName",
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                color = Color.White,
            )
            // The weighted spacer pushes the element count to the right edge of the header.
            Spacer(Modifier.weight(1f))
            // Shows how many elements the latest snapshot held, including stroke dots, each of
            // which counts separately.
            Text(
                "${elements.size}",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = OnSurfaceMuted.copy(alpha = 0.4f),
            )
        }

        // Canvas principal — le mur avec tous les éléments
        // Mur pleine largeur
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onSizeChanged { canvasSize = it }
                .testTag("LivingWall.mur")
                .pointerInput(selectedTool, selectedSticker, drawColor, textInput) {
                    // This when runs each time the pointerInput block restarts. The block is keyed
                    // on tool, sticker, colour and text, so every keystroke in the text field
                    // restarts gesture detection. Sticker and text taps go to
                    // LivingWallTapHandler, which receives the state holders and runs as an
                    // extension on the pointer scope.
                    when (selectedTool) {
                        "sticker", "text" -> with(
                            LivingWallTapHandler(canvasSizeState, authorUid, authorName, firestore, bandId, selectedToolState, selectedStickerState, textInputState, drawColorState),
                        ) { invoke() }
                        "draw" -> detectDragGestures { change, _ ->
                            addElement(
                                authorUid, authorName, firestore, bandId, selectedToolState, selectedStickerState, textInputState, drawColorState,
                                change.position.x / canvasSize.width,
                                change.position.y / canvasSize.height,
                            )
                        }
                    }
                },
        ) {
            // Grille subtile
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Three faint vertical lines split the wall into quarters. On a 1080 px wide
                // canvas they fall at x = 270, 540 and 810.
                val gridColor = Color.White.copy(alpha = 0.03f)
                for (i in 1..3) {
                    val x = size.width * i / 4
                    drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), 0.5f)
                }
            }

            // Render elements
            val density = LocalDensity.current
            // Each element is positioned by scaling its fraction back to pixels, converting to dp,
            // then shifting 20 dp up and left. For example, x = 0.5 on a 1080 px wall at density
            // 2.75 gives 540 px ≈ 196.4 dp, and the offset is ≈ 176.4 dp. Positions follow the
            // wall's current size, so they stay proportional when it resizes.
            elements.forEach { el ->
                Box(
                    modifier = Modifier.offset(
                        x = with(density) { (el.x * canvasSize.width).toFloat().toDp() } - 20.dp,
                        y = with(density) { (el.y * canvasSize.height).toFloat().toDp() } - 20.dp,
                    ),
                ) {
                    // An element whose type matches none of the three branches renders an empty
                    // Box and takes no space.
                    when (el.type) {
                        "sticker" -> {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(el.content, fontSize = 28.sp)
                                Text(el.authorName, fontSize = 7.sp, color = Color.White.copy(alpha = 0.3f))
                            }
                        }
                        "text" -> {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // A null colour uses the default purple. A string that parseColor
                                // rejects falls back to TogezerMint instead of crashing
                                // composition.
                                val elementColor = try {
                                    Color(AndroidColor.parseColor(el.color ?: "#6B5AF6"))
                                } catch (e: Exception) {
                                    TogezerMint
                                }
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = elementColor.copy(alpha = 0.3f),
                                ) {
                                    Text(
                                        el.content,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = Color.White,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    )
                                }
                                Text(el.authorName, fontSize = 7.sp, color = Color.White.copy(alpha = 0.3f))
                            }
                        }
                        "stroke" -> {
                            // A stroke element is drawn as a single 12 dp dot. The same colour
                            // fallback applies as for text.
                            val elementColor = try {
                                Color(AndroidColor.parseColor(el.color ?: "#6B5AF6"))
                            } catch (e: Exception) {
                                TogezerMint
                            }
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(elementColor),
                            )
                        }
                    }
                }
            }
        }

        // Outils en bas
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(TogezerDark2)
                .padding(12.dp),
        ) {
            // Sélecteur d'outil
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each pair maps a tool name to its icon. The name must match the strings
                // addElement and the gesture branch compare against.
                listOf(
                    "sticker" to "😄",
                    "text" to "✏️",
                    "draw" to "🖌️",
                ).forEach { (tool, icon) ->
                    Surface(
                        modifier = Modifier
                            .clickable { selectedTool = tool }
                            .padding(4.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = if (selectedTool == tool) Color.White.copy(alpha = 0.15f)
                        else Color.Transparent,
                    ) {
                        Text(icon, fontSize = 22.sp, modifier = Modifier.padding(8.dp))
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // The panel below the tool row changes with the selected tool, offering stickers, a
            // text field or a colour palette.
            when (selectedTool) {
                "sticker" -> {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(stickers) { emoji ->
                            Surface(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { selectedSticker = emoji },
                                shape = RoundedCornerShape(8.dp),
                                color = if (selectedSticker == emoji) Color.White.copy(alpha = 0.15f)
                                else Color.Transparent,
                            ) {
                                Text(emoji, fontSize = 24.sp, modifier = Modifier.padding(6.dp))
                            }
                        }
                    }
                }
                "text" -> {
                    // The typed text is not written until the user taps the wall. addElement then
                    // trims it, writes it and clears this field.
                    OutlinedTextField(
                        value = textInput,
                        onValueChange = { textInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Écris ton message… puis tape sur le mur", color = OnSurfaceMuted.copy(alpha = 0.3f)) },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = TogezerMint,
                            unfocusedBorderColor = OnSurfaceMuted.copy(alpha = 0.15f),
                        ),
                    )
                }
                "draw" -> {
                    // parseColor is called here without a fallback because the palette holds only
                    // the fixed hex literals above. The selected swatch gets a white ring by
                    // comparing its hex string with drawColor.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(colors) { hex ->
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(Color(AndroidColor.parseColor(hex)))
                                    .then(
                                        if (drawColor == hex) Modifier.border(2.dp, Color.White, CircleShape)
                                        else Modifier
                                    )
                                    .clickable { drawColor = hex },
                            )
                        }
                    }
                }
            }
        }
    }
}
