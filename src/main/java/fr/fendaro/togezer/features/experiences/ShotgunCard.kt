package fr.fendaro.togezer.features.experiences

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

/** A Shotgun event in a list: cover, name, place, date, artists and price; a tap selects it. */
@Composable
internal fun ShotgunCard(event: ShotgunEvent, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = .03f)) {
        Column {
            event.coverUrl?.let {
                AsyncImage(it, null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)))
            }
            Column(Modifier.padding(14.dp)) {
                Text(event.name, fontSize = 14.sp, fontWeight = FontWeight.Black, color = OnBackground, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("📍 " + listOf(event.venueName, event.area).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 11.sp, color = OnSurfaceMuted.copy(alpha = 0.4f))
                event.startTime?.let { Text(it.take(16).replace('T', ' '), fontSize = 11.sp, color = OnSurfaceMuted.copy(alpha = 0.4f)) }
                if (event.artists.isNotEmpty()) Text(event.artists.joinToString(", ") { it.first }, fontSize = 11.sp, color = TogezerMint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                event.minPrice?.let { Text(if (it == 0.0) "GRATUIT" else "%.2f %s".format(it, event.currency), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = TogezerGold) }
            }
        }
    }
}
