/*
 * Renders one reply of a band thread as two lines in a padded column: a dimmed header with the
 * author and, when set, the time, then the reply text, led by a warning sign when the reply is
 * flagged.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One reply of a public band thread: author, time (seconds; 0 = unset) and text, ⚠️ when flagged. */
@Composable
fun ThreadReplyContent(reply: BandReply) {
    Column(Modifier.padding(10.dp)) {
        // Seconds are multiplied by 1000 because Date takes milliseconds, e.g. 90 becomes
        // Date(90000). The time is formatted in the device's time zone with French month names. A
        // zero or negative value leaves the header as the author name alone.
        val quand = if (reply.createdAtSeconds > 0) " · " + SimpleDateFormat("d MMM HH:mm", Locale.FRANCE).format(Date(reply.createdAtSeconds * 1000)) else ""
        Text(reply.authorName + quand, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text((if (reply.flagged) "⚠️ " else "") + reply.content, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    }
}
