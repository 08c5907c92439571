/*
 * Holds parameterless composables that always draw the same fixed text or icon, so callers pass
 * nothing and only place them. Two caption functions share one style of small, extra-bold,
 * letter-spaced text and differ only in colour and spacing. They are LazyItemScope extensions, so
 * they can only be called from inside a lazy list item.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerCoral

@Composable
internal fun ZenPlanTitle() {
    Text("🎯 ZenPlan", fontWeight = FontWeight.ExtraBold)
}

@Composable
internal fun CloseIcon() {
    // "Fermer" is the label that screen readers announce for this icon.
    Icon(Icons.Default.Close, contentDescription = "Fermer")
}

@Composable
internal fun LazyItemScope.ExtraitLabel() {
    Text(
        "EXTRAIT",
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.sp,
    )
}

@Composable
internal fun LazyItemScope.CompleteLabel() {
    // This 8 dp gap comes before the text, which the EXTRAIT caption does not have.
    Spacer(Modifier.height(8.dp))
    Text(
        "À COMPLÉTER",
        color = TogezerCoral,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.sp,
    )
}

@Composable
internal fun CrownLabel() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // fillMaxSize with centre alignment keeps the emoji in the middle of whatever size the
        // parent gives. The empty semantics block hides it from accessibility services, so it is
        // only decorative.
        Text("👑", fontSize = 18.sp, modifier = Modifier.clearAndSetSemantics {})
    }
}
