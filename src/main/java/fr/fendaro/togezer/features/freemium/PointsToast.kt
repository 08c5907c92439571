/*
 * Shows a card at the top of the screen, with a double vibration, while PointsService.lastEarned
 * holds a result, then asks PointsService to clear it after 2.5 seconds. PointsToast collects the
 * flow as Compose state, and a LaunchedEffect keyed on that value runs the vibration and the
 * delay. ToastCard draws the points and label of one result, and vibrateSuccess picks the vibrator
 * service for the device's API level.
 */
package fr.fendaro.togezer.features.freemium

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.delay

// ─── Toast "+N pts" ────────────────────────────────────────────────────────────
/**
 * Toast de gains de points (slide-in depuis le haut, haptic).
 *
 * Se déclenche automatiquement quand [PointsService.lastEarned] émet un résultat.
 * Disparaît après 2.5s.
 */
@Composable
fun PointsToast() {
    val context   = LocalContext.current
    val lastEarned by PointsService.lastEarned.collectAsState()
    // The card is shown exactly while a result is held, so hiding it depends only on lastEarned
    // going back to null.
    val visible    = lastEarned != null

    // Auto-dismiss + haptic
    LaunchedEffect(lastEarned) {
        // The effect restarts on every change of lastEarned, which cancels a pending 2500 ms wait,
        // so a newer result gets its own full display time; when the value becomes null the block
        // does nothing.
        if (lastEarned != null) {
            vibrateSuccess(context)
            delay(2500)
            PointsService.clearToast()
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The lambda `{ -it }` starts and ends the slide one full card height above its place;
        // damping 0.6 on entry bounces more than 0.8 on exit.
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(spring(dampingRatio = 0.6f)) { -it } + fadeIn(),
            exit  = slideOutVertically(spring(dampingRatio = 0.8f)) { -it } + fadeOut()
        ) {
            lastEarned?.let { result ->
                ToastCard(result)
            }
        }
    }
}

@Composable
private fun ToastCard(result: PointsService.EarnResult) {
    val gold   = TogezerGold
    val mint   = TogezerMint
    // ARGB literal whose alpha byte 0xE6 (230 of 255) makes the background about 90 percent
    // opaque.
    val dark   = Color(0xE6090E1F)
    val shape  = RoundedCornerShape(16.dp)

    // Modifier order matters: the first paddings act as an outer margin below the status bar,
    // shadow, background and border then follow the rounded shape, and the last padding spaces the
    // content inside the border.
    val cardModifier = Modifier
        .statusBarsPadding()
        .padding(start = 16.dp, top = 12.dp, end = 16.dp)
        .shadow(
            elevation   = 12.dp,
            shape       = shape,
            spotColor   = gold.copy(alpha = 0.3f)
        )
        .background(dark, shape)
        .border(1.dp, gold.copy(alpha = 0.25f), shape)
        .padding(horizontal = 16.dp, vertical = 10.dp)

    Row(
        modifier              = cardModifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Text("🏆", fontSize = 20.sp)

        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text       = "+${result.points} pts",
                color      = gold,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Black
            )
            // libelle is passed to stringResource, so it must be a string resource id.
            Text(
                text       = stringResource(result.libelle),
                color      = Color.White.copy(alpha = 0.7f),
                fontSize   = 12.sp
            )
        }
    }
}

/**
 * Double vibration courte lors d'un gain de points ; les erreurs sont ignorées.
 */
private fun vibrateSuccess(ctx: Context) {
    // Any Exception is swallowed, so a missing vibrator or a refused permission never breaks the
    // toast.
    try {
        // API 31 and above goes through VibratorManager; older versions use the deprecated
        // VIBRATOR_SERVICE.
        val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // Timings alternate off and on in milliseconds: no initial wait, 30 on, 100 off, 30 on;
        // repeat index -1 plays the pattern once.
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 30, 100, 30), -1))
    } catch (_: Exception) { }
}
