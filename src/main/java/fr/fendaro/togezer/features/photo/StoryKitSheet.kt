/*
 * Builds a full-screen sheet that prepares an event for social sharing: the user picks a format
 * and a colour theme, edits a caption, then shares or saves. The sheet keeps theme, format,
 * caption and saved as Compose state. PreviewSection redraws from theme and format, while
 * imageDeStory paints the same layout onto a Bitmap so the saved file follows the preview. The
 * share buttons send only the caption text through shareToApp, which falls back to shareGeneric's
 * chooser. Saving runs in a coroutine and reports failure with a toast.
 */
package fr.fendaro.togezer.features.photo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Story Kit — préparateur de contenu Instagram/Snapchat/TikTok.
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoryKitSheet(
    eventTitle: String,
    eventEmoji: String = "🎉",
    eventDate: String = "",
    onDismiss: () -> Unit,
) {
    // theme and format feed both the on-screen preview and the exported bitmap; the save coroutine
    // reads them when it runs, so it renders the pair selected at that moment.
    var theme  by remember { mutableStateOf(StoryKitTheme.Violet) }
    var format by remember { mutableStateOf(StoryFormat.Story) }
    // Seeded once from defaultCaption; remember has no key, so a later change to eventTitle keeps
    // whatever text is already in the field.
    var caption by remember { mutableStateOf(defaultCaption(eventTitle)) }
    // Set once the story image is in the phone's photos.
    var saved by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are tied to the sheet's composition and are cancelled
    // when it leaves.
    val scope = rememberCoroutineScope()
    val ctx = androidx.compose.ui.platform.LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Story Kit", fontWeight = FontWeight.Bold) },
                actions = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF090E1F)),
            )
        },
        containerColor = Color(0xFF090E1F),
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Spacer(Modifier.height(4.dp))

            // Preview
            PreviewSection(theme = theme, format = format, eventTitle = eventTitle, eventEmoji = eventEmoji, eventDate = eventDate)

            // Format
            Section("FORMAT") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per StoryFormat entry; tapping sets format, which resizes both the
                    // preview and the exported image.
                    StoryFormat.values().forEach { f ->
                        FormatChip(label = f.label, selected = format == f, onClick = { format = f })
                    }
                }
            }

            // Theme
            Section("THÈME") {
                // Themes sit in a horizontally scrolling LazyRow, so the row stays usable however
                // many StoryKitTheme entries exist.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(StoryKitTheme.values()) { t ->
                        ThemeChip(theme = t, selected = theme == t, onClick = { theme = t })
                    }
                }
            }

            // Caption
            Section("LÉGENDE") {
                OutlinedTextField(
                    value = caption,
                    onValueChange = { caption = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 5,
                    minLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = Color(0xFF6C5CE7),
                        unfocusedBorderColor = Color.White.copy(0.15f),
                    ),
                )
            }

            // Export
            Section("PARTAGER") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each platform button targets an app by package name; if nothing there
                    // accepts ACTION_SEND, shareToApp opens the generic chooser instead. Only the
                    // caption text is sent, not the story image.
                    ExportButton("Instagram Story", Color(0xFFE1306C)) { shareToApp(ctx, "com.instagram.android", caption, "Instagram") }
                    ExportButton("Snapchat", Color(0xFFFFFC00), textColor = Color.Black) { shareToApp(ctx, "com.snapchat.android", caption, "Snapchat") }
                    ExportButton("TikTok", Color(0xFF25F4EE), textColor = Color.Black) { shareToApp(ctx, "com.zhiliaoapp.musically", caption, "TikTok") }
                    ExportButton("Autres apps", Color(0xFF6C5CE7), icon = Icons.Default.Share) { shareGeneric(ctx, caption) }
                    // The preview, drawn as an image in the chosen format and theme, goes to the
                    // phone's photos; the button then shows it is saved.
                    ExportButton(if (saved) "Enregistré dans Photos" else "Enregistrer dans Photos", Color.White.copy(0.1f), textColor = Color.White, icon = if (saved) Icons.Default.Check else Icons.Default.Download) {
                        scope.launch {
                            val image = imageDeStory(theme, format, eventTitle, eventEmoji, eventDate)
                            // A non-null result from enregistrerDansPhotos counts as success. The
                            // millisecond timestamp gives each save its own name. A failure sets
                            // saved back to false, restoring the original label.
                            saved = enregistrerDansPhotos(ctx, image, "story_${System.currentTimeMillis()}") != null
                            if (!saved) Toast.makeText(ctx, "Impossible d'enregistrer l'image", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

/** The preview of [PreviewSection] as an image: 1080 px wide, 9:16 for a story, square otherwise. */
private fun imageDeStory(theme: StoryKitTheme, format: StoryFormat, eventTitle: String, eventEmoji: String, eventDate: String): Bitmap {
    // Width is fixed at 1080 px; a story is 1080×1920 (9:16), and every other format is 1080×1080.
    val l = 1080; val h = if (format == StoryFormat.Story) 1920 else 1080
    val image = Bitmap.createBitmap(l, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(image)
    // The gradient runs diagonally from the top-left corner (primary) to the bottom-right
    // (secondary), the same direction as Brush.linearGradient's default in the preview; CLAMP
    // holds the end colours beyond that line.
    c.drawRect(0f, 0f, l.toFloat(), h.toFloat(), Paint().apply {
        shader = LinearGradient(0f, 0f, l.toFloat(), h.toFloat(), theme.primary.toArgb(), theme.secondary.toArgb(), Shader.TileMode.CLAMP)
    })
    // Only the Blanc theme switches the title and date to dark text, as PreviewSection does.
    val fonce = theme == StoryKitTheme.Blanc
    // Builds a centred, anti-aliased paint whose sizes are pixels of the 1080-wide image.
    fun texte(taille: Float, couleur: Int, gras: Boolean = false) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = taille; color = couleur; textAlign = Paint.Align.CENTER; if (gras) typeface = Typeface.DEFAULT_BOLD
    }
    // The emoji baseline sits at 35% of the height, e.g. y = 672 on a 1920-high story.
    c.drawText(eventEmoji, l / 2f, h * 0.35f, texte(260f, android.graphics.Color.BLACK))
    // The title paint is copied with LEFT alignment because StaticLayout does the centring itself
    // with ALIGN_CENTER; a centred paint would shift each line a second time.
    val paintTitre = android.text.TextPaint(texte(86f, if (fonce) android.graphics.Color.BLACK else android.graphics.Color.WHITE, gras = true)).apply { textAlign = Paint.Align.LEFT }
    // The margin scales the preview's 24 dp padding on its 280 dp width: 1080 × 24 / 280 = 92 in
    // integer arithmetic, leaving 1080 − 184 = 896 px for the wrapped title.
    val marge = l * 24 / 280
    @Suppress("DEPRECATION")
    val titre = android.text.StaticLayout(eventTitle, paintTitre, l - 2 * marge, android.text.Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
    // Adding the negative ascent puts the first title line's baseline at h × 0.35 + 200, e.g. 872
    // on a story. save and restore keep the translation from moving the later drawing.
    c.save(); c.translate(marge.toFloat(), h * 0.35f + 200f + paintTitre.ascent()); titre.draw(c); c.restore()
    // Extra height from wrapped lines below the first: zero for a one-line title and about one
    // line height for two, so the date moves down instead of overlapping.
    val decalage = (titre.height - titre.getLineBottom(0)).toFloat()
    // Blank dates are skipped, as in the preview. The date baseline sits 90 px below the first
    // title baseline, plus decalage.
    if (eventDate.isNotBlank()) c.drawText(eventDate, l / 2f, h * 0.35f + 290f + decalage, texte(50f, if (fonce) 0x99000000.toInt() else 0xD9FFFFFF.toInt()))
    // The footer is drawn 90 px above the bottom edge, in white for every theme.
    c.drawText("Partyhub · partyhub.example", l / 2f, h - 90f, texte(42f, android.graphics.Color.WHITE, gras = true))
    return image
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Puts a dimmed 11 sp title above the given content, 10 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(title, color = Color.White.copy(0.55f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun PreviewSection(theme: StoryKitTheme, format: StoryFormat, eventTitle: String, eventEmoji: String, eventDate: String) {
    // 496 dp against 280 dp is close to 9:16 (280 × 16 / 9 ≈ 498), matching the 1080×1920 export;
    // other formats are square.
    val width = 280.dp
    val height = if (format == StoryFormat.Story) 496.dp else 280.dp
    Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(width = width, height = height)
                .background(Brush.linearGradient(listOf(theme.primary, theme.secondary)), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(eventEmoji, fontSize = 72.sp)
                Text(eventTitle, fontSize = 24.sp, fontWeight = FontWeight.Black, color = if (theme == StoryKitTheme.Blanc) Color.Black else Color.White)
                if (eventDate.isNotBlank()) Text(eventDate, fontSize = 14.sp, color = if (theme == StoryKitTheme.Blanc) Color.Black.copy(0.6f) else Color.White.copy(0.85f))
                // The weighted spacer takes the height left inside the fixed-size box, pushing the
                // footer badge to its bottom edge.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier.background(Color.Black.copy(0.2f), RoundedCornerShape(20.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("Partyhub", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    Text("· partyhub.example", fontSize = 11.sp, color = Color.White.copy(0.7f))
                }
            }
        }
    }
}

@Composable
private fun FormatChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets the accent tint, a 1 dp border, accent text and semi-bold weight;
    // unselected chips have no border.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) Color(0xFF6C5CE7).copy(0.15f) else Color.White.copy(0.05f),
        border = if (selected) BorderStroke(1.dp, Color(0xFF6C5CE7)) else null,
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = if (selected) Color(0xFF6C5CE7) else Color.White.copy(0.7f), fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
internal fun ThemeChip(theme: StoryKitTheme, selected: Boolean, onClick: () -> Unit) {
    // The whole column, both swatch and label, is the tap target.
    Column(modifier = Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(48.dp).background(Brush.linearGradient(listOf(theme.primary, theme.secondary)), CircleShape).padding(3.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark appears only on the selected swatch, drawn on a translucent dark
            // disc.
            if (selected) Icon(Icons.Default.Check, null, modifier = Modifier.size(20.dp).background(Color.Black.copy(0.4f), CircleShape).padding(3.dp), tint = Color.White)
        }
        Spacer(Modifier.height(4.dp))
        Text(theme.label, fontSize = 10.sp, color = Color.White.copy(0.7f))
    }
}

@Composable
private fun ExportButton(label: String, color: Color, textColor: Color = Color.White, icon: androidx.compose.ui.graphics.vector.ImageVector? = null, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = color)) {
        // The 8 dp gap is added only with an icon, so a label without one is not offset.
        if (icon != null) { Icon(icon, null, tint = textColor); Spacer(Modifier.width(8.dp)) }
        Text(label, modifier = Modifier.padding(vertical = 6.dp), color = textColor, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Starting text for the caption field; it embeds the event title followed by a link line.
 */
private fun defaultCaption(eventTitle: String): String =
    "🎉 $eventTitle\n\nOrganisé sur Partyhub 💜\nhttps://partyhub.example"

private fun shareToApp(ctx: Context, packageName: String, caption: String, fallbackAppName: String) {
    // Plain-text ACTION_SEND limited by setPackage to the one target app.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, caption)
        setPackage(packageName)
    }
    // resolveActivity returns null when no activity in that package accepts the intent, for
    // example when the app is not installed; the caption then goes to the generic chooser.
    if (intent.resolveActivity(ctx.packageManager) != null) ctx.startActivity(intent)
    else shareGeneric(ctx, caption)
}

private fun shareGeneric(ctx: Context, caption: String) {
    val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, caption) }
    // createChooser shows the system picker every time, even when the user has set a default app
    // for sharing text.
    ctx.startActivity(Intent.createChooser(intent, "Partager avec"))
}
