package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerGold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This excerpt holds the helpers of the personality insights screen: state access,
// the reveal-role click handler and the composable rows for quote, power and role.

private val Yellow: Color = TogezerGold

private fun personalityJson(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun personalityFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPersonalityFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isPersonalityLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setPersonalityLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The coroutine is tied to the caller's scope, so it is cancelled with that scope; nothing here
 * stops a second launch while one is already loading.
 */
fun launchPersonalityRole(scope: CoroutineScope, state: MutableState<Boolean>, state1: MutableState<JSONObject?>) {
    scope.launch {
        personalityInsightsLaunchedBlock(state, state1)
    }
}

@Composable
fun RowScope.PersonalityButtonContent(state: MutableState<Boolean>) {
    // The label swaps to the hourglass while the loading flag is true; because it reads a
    // MutableState, the button recomposes as soon as the flag flips.
    Text(
        text = if (isPersonalityLoading(state)) {
            "⏳"
        } else {
            "✨ Révéler mon rôle"
        },
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun PersonalityQuote(s: String) {
    Text(
        text = "« ${s} »",
        modifier = Modifier.padding(16.dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 14.sp,
        fontStyle = FontStyle.Italic,
        textAlign = TextAlign.Center
    )
}

@Composable
fun PersonalityPowerRow(s: String) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "⚡",
            fontSize = 20.sp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text(
                text = "SUPER-POUVOIR",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // The power text takes the theme gold through Yellow, so changing TogezerGold
            // recolours it.
            Text(
                text = s,
                color = Yellow,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun PersonalityRoleRow(json: JSONObject) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // optString returns the fallback only when "emoji" is absent or JSON null; a present empty
        // string is shown as is, so the fallback does not cover blank values.
        val s = json.optString("emoji", "\ud83c\udfad") //🎭
        Text(
            text = s,
            fontSize = 32.sp
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            // This caption comes from resources, unlike the hard-coded French strings elsewhere,
            // so only it follows the device locale.
            val stringResource = stringResource(R.string.seraphineais_role_secondaire)
            Text(
                text = stringResource,
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Same rule as the emoji: "?" appears only when "label" is missing or null, never for
            // an empty label.
            val s2 = json.optString("label", "?")
            Text(
                text = s2,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
