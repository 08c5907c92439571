/*
 * Adds one selectable chip per mood string to a lazy list. Tapping a chip writes its mood into
 * shared state, and every chip reads that state to decide whether it shows as selected.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.features.extra.V

fun LazyListScope.playlistMoodItems(items: List<String>, mood: MutableState<String>) {
    items(items) { m ->
        val sel = mood.value == m
        // A selected chip uses the accent color V at 20% alpha and an unselected one uses white at
        // 6%. Selection is a plain string comparison, so duplicate entries in items would
        // highlight together.
        Surface(Modifier.clickable { mood.value = m }, RoundedCornerShape(20.dp), color = (if (sel) V else Color.White).copy(if (sel) 0.2f else 0.06f)) {
            Text("${getPlaylistMoodEmoji(m)} $m", modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White, fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
        }
    }
}
