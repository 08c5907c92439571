/*
 * Renders one event as a card: an optional banner image, then the name, city, a row pairing the
 * start date with a status or price label, and a shortened description. Each optional field is
 * skipped when it is null, so the card shrinks instead of showing placeholders. The date is parsed
 * and reformatted with dateFmt, falling back to the raw text if that fails.
 */
package fr.fendaro.togezer.features.experiences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
internal fun EventCard(ev: EBEvent) {
    Column {
        // Logo image
        ev.logo?.let {
            // Drawn only when a logo exists; only the top corners are rounded so the image sits
            // flush above the text block, and Crop fills the fixed 140dp height.
            AsyncImage(
                model = it,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            )
        }

        Column(modifier = Modifier.padding(14.dp)) {
            // Long names stop at two lines and end with an ellipsis rather than pushing the rest
            // of the card down.
            Text(
                text = ev.name,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                color = OnBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            ev.venueCity?.let {
                Text(
                    text = "📍 $it",
                    fontSize = 11.sp,
                    color = OnSurfaceMuted.copy(alpha = 0.4f),
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // Row: date + price
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Date
                ev.startDate?.let { dateStr ->
                    val formatted: String =
                        runCatching {
                            // Locale.US keeps the numeric parsing independent of the device
                            // locale; parse reads from the start of the string and ignores
                            // trailing text, so a value like yyyy-MM-ddTHH:mm still yields its
                            // date part.
                            val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr)
                            // Any parse exception, including the !! on a null result, is caught by
                            // runCatching, and the first 10 raw characters are shown instead.
                            dateFmt.format(d!!)
                        }.getOrElse { dateStr.take(10) }
                    Text(
                        text = formatted,
                        fontSize = 11.sp,
                        color = OnSurfaceMuted.copy(alpha = 0.4f)
                    )
                }

                // Price badge
                when {
                    // The first matching branch wins, so sold out beats free and free beats a
                    // price; if none match, no badge appears and the date stays at the left.
                    ev.isSoldOut -> Text(
                        text = "COMPLET",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        color = Error
                    )
                    ev.isFree -> Text(
                        text = "GRATUIT",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        color = TogezerMint
                    )
                    // The price string is shown exactly as stored, with no currency formatting
                    // here.
                    ev.minPrice != null -> Text(
                        text = ev.minPrice,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = TogezerGold
                    )
                }
            }

            // Description
            if (ev.description.isNotBlank()) {
                // Cuts to 100 characters and adds an ellipsis only when text was removed: a
                // 130-character description shows 100 characters plus "…", while one of exactly
                // 100 shows no ellipsis.
                Text(
                    text = ev.description.take(100) + if (ev.description.length > 100) "…" else "",
                    fontSize = 11.sp,
                    color = OnSurfaceMuted.copy(alpha = 0.3f),
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}
