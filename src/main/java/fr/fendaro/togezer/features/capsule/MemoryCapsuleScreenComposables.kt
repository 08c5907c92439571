/*
 * Two small Compose pieces for the memory capsule screen. One is a faint white close icon. The
 * other is the contents of a share row: an icon, a gap and a bold label.
 */
package fr.fendaro.togezer.features.capsule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MemoryCapsuleCloseIcon() {
    // A null content description marks the icon as decorative for accessibility, and 0.3 alpha
    // keeps it faint.
    Icon(Icons.Filled.Close, null, Modifier.size(28.dp), tint = Color.White.copy(alpha = 0.3f))
}

@Composable
fun RowScope.MemoryCapsuleShareContent() {
    Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Partager le souvenir", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
