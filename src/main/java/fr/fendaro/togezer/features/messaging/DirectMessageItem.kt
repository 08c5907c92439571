/*
 * Draws one row of a direct-message conversation, picked by index from the list held by the
 * instance. Comparing the message's sender UID with the current user's UID decides everything
 * else: which side the row sits on, whether the avatar and name appear, the bubble tint, and
 * whether a report button is shown. Each time is formatted with the one shared date format.
 */
package fr.fendaro.togezer.features.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.features.safety.ReportButton
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerViolet

import java.text.SimpleDateFormat

/**
 * A single direct-message bubble: avatar + sender name (for other people's messages),
 * the message content inside a tinted bubble, the send time, and a report
 * button for messages from others. Mine are right-aligned in the violet tint, others
 * left-aligned with a faint white tint.
 */
internal class DirectMessageItem(
    private val items: List<DirectMessage>,
    private val myUid: String,
    private val timeFmt: SimpleDateFormat,
) {

    /**
     * The operator lets an instance be called like a function with a list index; an index outside
     * the list throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // This is an exact string match. For example, if both myUid and the sender UID are blank,
        // the message is laid out as mine.
        val isMine = msg.senderUID == myUid
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (!isMine) {
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(TogezerViolet.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the first character of the sender name in upper case, so
                    // "alice" gives "A"; an empty name shows "?".
                    Text(
                        msg.senderName.firstOrNull()?.toString()?.uppercase() ?: "?",
                        color = TogezerViolet,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The gap is added only when the avatar is drawn.
                Spacer(Modifier.width(6.dp))
            }
            Column(
                horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                if (!isMine) {
                    // The sender name appears above the bubble only for other people's messages.
                    Text(msg.senderName, color = OnSurfaceMuted.copy(alpha = 0.5f), fontSize = 10.sp)
                }
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = if (isMine) TogezerViolet.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f),
                ) { MessageBody(msg) }
                // When the timestamp is null, no time line is drawn.
                msg.timestamp?.let { ts ->
                    Text(
                        timeFmt.format(ts.toDate()), color = OnSurfaceMuted.copy(alpha = 0.3f), fontSize = 9.sp,
                    )
                }
            }
            // The sender UID must also be non-blank, so a message from someone else with a blank
            // UID is laid out on the left but gets no report button.
            if (!isMine && msg.senderUID.isNotBlank()) {
                ReportButton(targetType = "message", targetId = msg.id, targetUID = msg.senderUID)
            }
        }
    }
}
