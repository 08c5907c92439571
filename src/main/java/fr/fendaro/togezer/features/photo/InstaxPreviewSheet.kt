/*
 * Draws a preview of an Instax print: a white card in mini film proportions, the event photo
 * cropped into the picture window, and a bottom strip with the title, the date and a QR code for
 * the replay, with the link printed beside it.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.R

/**
 * Aperçu d'un tirage Instax : la photo dans son cadre polaroid (format mini 54 × 86), le titre et
 * la date sur la bande du bas, et le QR code du replay (son lien imprimé à côté).
 */
@Composable
fun InstaxPreviewSheet(photoUrl: String?, eventTitle: String, eventDate: String, replayLink: String, onDismiss: () -> Unit) {
    // The 192-pixel QR bitmap is regenerated only when replayLink changes; it is drawn at 48 dp,
    // so the Image scales it.
    val qr = remember(replayLink) { qrCode(replayLink, 192) }
    Surface(Modifier.fillMaxSize(), color = Color(0xFF090E1F)) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.happening_apercu_impression_instax), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // At 216 dp wide, the 54 : 86 card is about 344 dp tall. Padding on three sides only
            // leaves the bottom edge free for the strip.
            Column(Modifier.width(216.dp).aspectRatio(54f / 86f).background(Color.White, RoundedCornerShape(4.dp)).padding(start = 12.dp, end = 12.dp, top = 12.dp)) {
                // The window is 216 − 24 = 192 dp wide and, at 46 : 62, about 259 dp tall, which
                // leaves roughly 344 − 12 − 259 ≈ 73 dp for the strip below.
                Box(Modifier.fillMaxWidth().aspectRatio(46f / 62f).clip(RoundedCornerShape(2.dp)).background(Color(0xFFE8E8E8)), contentAlignment = Alignment.Center) {
                    // With no photo, a camera emoji shows on the grey background instead.
                    if (photoUrl != null) AsyncImage(photoUrl, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    else Text("📷", fontSize = 40.sp)
                }
                // fillMaxSize here takes only the leftover strip; the title column gets whatever
                // width the QR code and the 56 dp link text leave.
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(eventTitle, color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1)
                        Text(eventDate, color = Color.DarkGray, fontSize = 9.sp)
                    }
                    Image(qr.asImageBitmap(), "QR Replay IA", Modifier.size(48.dp))
                    Text("Replay IA\n$replayLink", color = Color.DarkGray, fontSize = 6.sp, lineHeight = 7.sp, modifier = Modifier.width(56.dp).padding(start = 4.dp))
                }
            }
            TextButton(onClick = onDismiss, content = ComposableSingletonsInstaxPreviewSheetKt.fermerLabel)
        }
    }
}
