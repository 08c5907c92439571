/*
 * Draws the turn-by-turn guidance overlay shown while a route is selected. It reads the route,
 * step index, transport mode, destination name and live arrival time from the shared RouteManager
 * as Compose state. GuidanceOverlay owns the side effects: a TextToSpeech engine tied to its time
 * in composition, the window keep-screen-on flag, and a pulse, vibration and spoken instruction on
 * each step change. On the tab named "spots" it passes everything to FullHUD, which adds toggles,
 * a skip button and a stop button; on any other tab it shows the compact MiniPill, which calls
 * onNavigateToMap when tapped. The voice, haptic and keep-awake toggles are Compose state, written
 * back to the "togezer.guidance" preferences on each tap.
 */
package fr.fendaro.togezer.features.guidance

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Straight
import androidx.compose.material.icons.filled.TurnLeft
import androidx.compose.material.icons.filled.TurnRight
import androidx.compose.material.icons.filled.UTurnLeft
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.components.Coin
import fr.fendaro.togezer.ui.components.dansLeCoin
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * HUD de guidage turn-by-turn.
 *
 * Overlay affiché quand un itinéraire est actif.
 * - Sur l'onglet spots: FullHUD avec icône d'étape, mode, dest, stats, voix/haptic,
 *   keep-awake (FLAG_KEEP_SCREEN_ON), étape suivante
 * - Sur les autres onglets: pastille bottom-center (MiniPill), tap → onNavigateToMap
 * - Animation à chaque changement de stepIndex: scale 1.35 → 1.0 (spring) + haptic + TTS
 * - Toggles haptic/voix/keep-awake persistants via SharedPreferences
 */
@Composable
fun GuidanceOverlay(
    currentTab: String,
    onNavigateToMap: () -> Unit,
    /**
     * Hauteur utilisée par les coins BAS de GuidanceOverlay (FullHUD + pastille).
     */
    origineBas: Dp = 0.dp
) {
    val ctx = LocalContext.current
    // Null when the composition's context is not an Activity; the keep-awake effect then returns
    // without touching any window.
    val activity = ctx as? Activity

    // Prefs persistantes
    val guidePrefs = remember {
        // Remembered without keys, so the preferences object is fetched once for as long as the
        // overlay stays in composition.
        ctx.getSharedPreferences("togezer.guidance", Context.MODE_PRIVATE)
    }

    // Langue — lue depuis les prefs
    val isEN = remember {
        // Read once per time in composition, so a later change to the stored language shows only
        // after the overlay leaves and re-enters composition. Any value other than "en", including
        // the "fr" fallback for a missing key, gives French texts and a French voice.
        ctx.getSharedPreferences("togezer.prefs", Context.MODE_PRIVATE)
            .getString("togezer.language", "fr") == "en"
    }

    // ── State des toggles ────────────────────────────────────────────────────
    var voiceEnabled    by remember { mutableStateOf(guidePrefs.getBoolean("voice", false)) }
    // Like the voice toggle above, which starts off when nothing is saved, these start from the
    // saved value but fall back to on.
    var hapticEnabled   by remember { mutableStateOf(guidePrefs.getBoolean("haptic", true)) }
    var keepAwakeEnabled by remember { mutableStateOf(guidePrefs.getBoolean("keepAwake", true)) }

    // ── Route state ──────────────────────────────────────────────────────────
    val manager     = remember { RouteManager.shared }
    // Each collectAsState recomposes the overlay whenever the manager emits a new value, so the
    // HUD follows route, step and ETA changes without polling.
    val route       by manager.selectedRoute.collectAsState()
    val stepIndex   by manager.currentStepIndex.collectAsState()
    val mode        by manager.activeMode.collectAsState()
    val destination by manager.activeDestinationName.collectAsState()
    val liveETA     by manager.liveETA.collectAsState()

    val hasRoute = route != null
    val isSpots  = currentTab == "spots"

    // getOrNull turns an index past the last step, or a route without steps, into null; the HUDs
    // then show the generic navigation icon and the "Follow the route" text.
    val currentStep = route?.steps?.getOrNull(stepIndex)
    val modeColor   = mode.color

    // ── TTS : créé à l'entrée, libéré à la sortie ────────────────────────────
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }

    // Keyed on Unit, so the engine is created once when the overlay enters composition, even while
    // no route is active, and is released only when it leaves.
    DisposableEffect(Unit) {
        // The init listener reaches the engine through tts.value rather than through speech;
        // language and a 0.9 speech rate are applied only when initialisation reports SUCCESS,
        // otherwise the engine keeps its own defaults.
        val speech = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts.value?.setLanguage(if (isEN) Locale.US else Locale.FRANCE)
                tts.value?.setSpeechRate(0.9f)
            }
        }
        // Publishing the engine in state is what lets the step effect below call speak on it.
        tts.value = speech
        // Stops any utterance in progress, frees the engine, then clears the reference so no later
        // speak call reaches a shut-down engine.
        onDispose {
            speech.stop()
            speech.shutdown()
            tts.value = null
        }
    }

    // ── Keep-awake ───────────────────────────────────────────────────────────
    LaunchedEffect(hasRoute, keepAwakeEnabled) {
        // Keyed on hasRoute and keepAwakeEnabled, so it reruns each time a route starts or ends or
        // the toggle flips.
        val win = activity?.window ?: return@LaunchedEffect
        if (hasRoute && keepAwakeEnabled) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            Log.d("Guidance", "🔆 FLAG_KEEP_SCREEN_ON activé")
        } else {
            // This branch matters because the effect stays registered after the early return
            // below: when the route goes away or the toggle is turned off, the flag is cleared
            // here.
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // ── Animation étape ──────────────────────────────────────────────────────
    var stepScale by remember { mutableStateOf(1f) }
    // The bouncy spring overshoots on the way back: when stepScale returns from 1.35 to 1,
    // animatedScale dips a little below 1 before settling.
    val animatedScale by animateFloatAsState(
        targetValue  = stepScale,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label        = "stepScale"
    )

    // Réagir aux changements de stepIndex : animation + haptic + TTS
    LaunchedEffect(stepIndex) {
        // The effect also runs on first composition with the current index, so entering guidance
        // with a route already set triggers the pulse, vibration and voice for that step.
        if (!hasRoute) return@LaunchedEffect
        // Raising the target to 1.35 for 300 ms and then back to 1 makes the step icon grow and
        // spring back once per step change.
        stepScale = 1.35f
        delay(300)
        stepScale = 1f
        // Read after the delay, so a toggle changed during those 300 ms is already honoured.
        if (hapticEnabled) vibrateHaptic(ctx)
        // ── TTS ──────────────────────────────────────────────────────────────
        if (voiceEnabled) {
            // currentStep is the value from the composition that launched this effect. QUEUE_FLUSH
            // drops any instruction still being spoken, and the utterance id carries the step
            // index, for example "guidance-3". Null instructions or a missing engine mean nothing
            // is spoken.
            currentStep?.instructions?.let { instruction ->
                tts.value?.speak(instruction, TextToSpeech.QUEUE_FLUSH, null, "guidance-$stepIndex")
            }
        }
    }

    // The early return comes after every remember and effect call, so those keep their slots
    // across route changes and the TTS and keep-awake effects keep running while nothing is drawn.
    if (!hasRoute) return

    // AnimatedVisibility: slide up à l'entrée, slide down à la sortie
    AnimatedVisibility(
        visible = true,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        modifier = Modifier.fillMaxSize()
    ) {

        Box(modifier = Modifier.fillMaxSize()) {

            // Both branches place their content at bottom-center through dansLeCoin with the same
            // corner, rank, origin and start offset; only the cle value and the horizontal padding
            // differ.
            if (isSpots) {
                // FullHUD bottom-center (onglet spots)
                val result = route!!
                val fullHUDCoin = Modifier.align(Alignment.BottomCenter).dansLeCoin(
                    coin         = Coin.BasCentre,
                    cle          = "guidage_hud",
                    rang         = 2,
                    origine      = origineBas,
                    debut        = 20.dp
                )
                Box(modifier = fullHUDCoin.padding(horizontal = 12.dp)) {
                    // An absent destination becomes an empty string, leaving only the "Heading to"
                    // prefix in the header. Each toggle callback flips the state first and then
                    // saves the new value with apply(), which writes asynchronously. onAdvance
                    // calls manager.advanceStep(); if that changes currentStepIndex, the step
                    // effect above reruns with its pulse, vibration and voice.
                    FullHUD(
                        step               = currentStep,
                        result             = result,
                        mode               = mode,
                        destinationName    = destination ?: "",
                        remainingDistance  = manager.remainingDistanceText,
                        date               = liveETA,
                        stepScale          = animatedScale,
                        isEN               = isEN,
                        voiceEnabled       = voiceEnabled,
                        hapticEnabled      = hapticEnabled,
                        keepAwakeEnabled   = keepAwakeEnabled,
                        onToggleVoice      = {
                            voiceEnabled = !voiceEnabled
                            guidePrefs.edit().putBoolean("voice", voiceEnabled).apply()
                        },
                        onToggleHaptic     = {
                            hapticEnabled = !hapticEnabled
                            guidePrefs.edit().putBoolean("haptic", hapticEnabled).apply()
                        },
                        onToggleKeepAwake  = {
                            keepAwakeEnabled = !keepAwakeEnabled
                            guidePrefs.edit().putBoolean("keepAwake", keepAwakeEnabled).apply()
                        },
                        onAdvance          = { manager.advanceStep() },
                        onStop             = { EventGuidanceLauncher.stop(ctx) }
                    )
                }
            } else {
                // Pastille flottante bottom-center (autres onglets)
                val miniPillCoin = Modifier.align(Alignment.BottomCenter).dansLeCoin(
                    coin         = Coin.BasCentre,
                    cle          = "guidage_pastille",
                    rang         = 2,
                    origine      = origineBas,
                    debut        = 20.dp
                )
                Box(modifier = miniPillCoin.padding(horizontal = 16.dp)) {
                    // Cost comes straight from the route here, while FullHUD receives the whole
                    // result and reads both cost and CO₂ itself.
                    MiniPill(
                        step             = currentStep,
                        mode             = mode,
                        destination      = destination ?: "",
                        remaining        = manager.remainingDistanceText,
                        date             = liveETA,
                        estimatedCost    = route?.estimatedCost,
                        isEN             = isEN,
                        modeColor        = modeColor,
                        onClick          = onNavigateToMap
                    )
                }
            }
        }
    }
}

// ── MiniPill (autres onglets) ─────────────────────────────────────────────────

@Composable
private fun MiniPill(
    step: RouteStep?,
    mode: TransportMode,
    destination: String,
    remaining: String,
    date: java.util.Date?,
    estimatedCost: String?,
    isEN: Boolean,
    modeColor: Color,
    onClick: () -> Unit
) {
    // Recomputed only when the arrival date changes. The 24-hour pattern gives values such as
    // 14:05, and a null date yields null, which hides the ETA block below.
    val etaText = remember(date) {
        date?.let { d -> SimpleDateFormat("HH:mm", Locale.FRANCE).format(d) }
    }

    // The modifier order puts the click area over the background and border but outside the inner
    // padding, so the whole pill, padding included, reacts to a tap.
    Row(
        modifier = Modifier
            .background(Color(0xFF191919), RoundedCornerShape(18.dp))
            .border(1.5.dp, modeColor.copy(alpha = 0.3f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Mini roue de couleur
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(modeColor.copy(alpha = 0.25f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Falls back to the generic navigation icon when there is no step or its icon name is
            // unknown.
            Icon(
                imageVector = iconForStep(step?.stepIcon),
                contentDescription = null,
                tint     = modeColor,
                modifier = Modifier.size(18.dp)
            )
        }

        // An empty remaining text falls back to the current step's own distance text, and then to
        // an empty string.
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // remaining est déjà formaté via getRemainingDistanceText()
            Text(
                text       = remaining.ifEmpty { step?.distanceText ?: "" },
                color      = Color.White,
                fontSize   = 18.sp,
                fontWeight = FontWeight.Black
            )
            // A blank destination hides this line entirely instead of showing the bare prefix.
            if (destination.isNotBlank()) {
                Text(
                    text       = (if (isEN) "Heading to " else "En route vers ") + destination,
                    color      = Color.White.copy(alpha = 0.5f),
                    fontSize   = 10.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines   = 1
                )
            }
        }

        // Takes all spare width so the ETA column and the mode badge sit at the far end of the
        // pill.
        Spacer(Modifier.weight(1f))

        // ETA + arrival time
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Both the label and the time are skipped when there is no arrival date, unlike
            // FullHUD, which shows "--:--".
            if (etaText != null) {
                Text(if (isEN) "ETA" else "Arrivée",
                    color      = Color.White.copy(alpha = 0.4f),
                    fontSize   = 8.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text       = etaText,
                    color      = modeColor,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.Black
                )
            }
            // Shown only when the route carries a cost, with the text used exactly as provided.
            if (estimatedCost != null) {
                Text(
                    text       = estimatedCost,
                    color      = Color.White.copy(alpha = 0.5f),
                    fontSize   = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Mode emoji badge
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(modeColor.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The badge shows the transport mode's emoji, tinted by the circle of the same mode
            // colour.
            Text(mode.emoji, fontSize = 12.sp)
        }
    }
}

// ── FullHUD (onglet spots) ────────────────────────────────────────────────────

@Composable
private fun FullHUD(
    step: RouteStep?,
    result: RouteResult,
    mode: TransportMode,
    destinationName: String,
    remainingDistance: String,
    date: java.util.Date?,
    stepScale: Float,
    isEN: Boolean,
    voiceEnabled: Boolean,
    hapticEnabled: Boolean,
    keepAwakeEnabled: Boolean,
    onToggleVoice: () -> Unit,
    onToggleHaptic: () -> Unit,
    onToggleKeepAwake: () -> Unit,
    onAdvance: () -> Unit,
    onStop: () -> Unit
) {
    val modeColor = mode.color
    // Same formatting rule as MiniPill: recomputed only when the date changes, HH:mm in 24-hour
    // form, null when no date is known.
    val etaText = remember(date) {
        date?.let { d -> SimpleDateFormat("HH:mm", Locale.FRANCE).format(d) }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xF01A1A1A), RoundedCornerShape(20.dp))
            .border(1.5.dp, modeColor.copy(alpha = 0.4f), RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ── Header: destination + arrêter ────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the stop button its fixed 28 dp first; a long destination name is
            // cut to one line in the space that remains.
            Text(
                text       = (if (isEN) "Heading to " else "En route vers ") + destinationName,
                color      = Color.White.copy(alpha = 0.7f),
                fontSize   = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines   = 1,
                modifier   = Modifier.weight(1f)
            )
            // Stopping is delegated entirely to the onStop callback; this button holds no state of
            // its own.
            IconButton(
                onClick = onStop,
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Filled.Close, contentDescription = null,
                    tint = Color.White.copy(alpha = 0.4f),
                    modifier = Modifier.size(14.dp))
            }
        }

        // ── Step principal ────────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Icône grande avec scale animation
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .scale(stepScale)
                    .background(modeColor.copy(alpha = 0.25f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The circle around this icon is scaled by stepScale, so the pulse started in
                // GuidanceOverlay enlarges both circle and icon. Scaling is applied at draw time,
                // so the text beside it does not move.
                Icon(
                    imageVector = iconForStep(step?.stepIcon),
                    contentDescription = null,
                    tint     = modeColor,
                    modifier = Modifier.size(26.dp)
                )
            }

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Without a current step the generic "Follow the route" prompt is shown; long
                // instructions wrap to at most three lines.
                Text(
                    text       = step?.instructions ?: (if (isEN) "Follow the route" else "Suis l'itinéraire"),
                    color      = Color.White,
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines   = 3
                )
                val distText = step?.distanceText
                // The distance line is hidden when the step has no distance text or it is blank.
                if (!distText.isNullOrBlank()) {
                    Text(
                        text       = distText,
                        color      = modeColor,
                        fontSize   = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // The stats row below always holds Remaining and ETA; Cost and CO₂ columns exist only when
        // the route result provides them, so SpaceBetween spreads two to four columns across the
        // width.
        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))

        // ── Stats row ─────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Remaining — valeur déjà formatée via getRemainingDistanceText()
            HUDStatColumn(
                label = if (isEN) "Remaining" else "Restant",
                value = remainingDistance,
                accent = Color.White
            )
            // ETA
            HUDStatColumn(
                label = if (isEN) "ETA" else "Arrivée",
                value = etaText ?: "--:--",
                accent = modeColor
            )
            // Cost (si disponible)
            result.estimatedCost?.let { cost ->
                HUDStatColumn(
                    label = if (isEN) "Cost" else "Coût",
                    value = cost,
                    accent = Color.White.copy(alpha = 0.7f)
                )
            }
            // CO₂ (si disponible)
            result.estimatedCO2?.let { co2 ->
                HUDStatColumn(
                    label = "CO₂",
                    value = co2,
                    accent = Color(0xFF4CAF50)
                )
            }
        }

        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))

        // ── Boutons de contrôle ────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggles voix + haptic + keep-awake
            HUDToggle(
                icon    = if (voiceEnabled) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                active  = voiceEnabled,
                accent  = modeColor,
                onClick = onToggleVoice
            )
            // When off, the vibration icon is replaced by a plain phone icon, while HUDToggle also
            // switches to its dimmed colours.
            HUDToggle(
                icon    = if (hapticEnabled) Icons.Filled.Vibration else Icons.Outlined.PhoneAndroid,
                active  = hapticEnabled,
                accent  = modeColor,
                onClick = onToggleHaptic
            )
            // The eye icon follows keepAwakeEnabled; the window flag itself changes only through
            // the keep-awake effect in GuidanceOverlay once the state flips.
            HUDToggle(
                icon    = if (keepAwakeEnabled) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                active  = keepAwakeEnabled,
                accent  = modeColor,
                onClick = onToggleKeepAwake
            )

            // Pushes the Next button to the right edge, after the three toggles.
            Spacer(Modifier.weight(1f))

            // Bouton étape suivante
            Button(
                onClick = onAdvance,
                modifier = Modifier.height(40.dp),
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = modeColor)
            ) {
                // Icon and label are black to stand out on the mode-coloured button.
                Icon(Icons.Filled.SkipNext, contentDescription = null,
                    tint = Color.Black, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(
                    text       = if (isEN) "Next" else "Suivant",
                    color      = Color.Black,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Label over value, centred; the label is always dim white and only the value takes the accent
 * colour.
 */
@Composable
private fun HUDStatColumn(label: String, value: String, accent: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = Color.White.copy(alpha = 0.4f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        Text(value, color = accent, fontSize = 14.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Same 40 dp circle for every toggle: active shows the accent colour on a tinted background,
 * inactive shows dim white on a faint background.
 */
@Composable
private fun HUDToggle(icon: androidx.compose.ui.graphics.vector.ImageVector, active: Boolean, accent: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(if (active) accent.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Tint follows the active state so the icon matches its background.
        Icon(icon, contentDescription = null,
            tint = if (active) accent else Color.White.copy(alpha = 0.4f),
            modifier = Modifier.size(18.dp))
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

/** Mapping nom d'icône Material stocké dans RouteStep.stepIcon → ImageVector Android. */
private fun iconForStep(name: String?): androidx.compose.ui.graphics.vector.ImageVector {
    // Matches the icon name exactly and case-sensitively; null or any unlisted name, for example
    // "turnleft", falls back to the navigation arrow.
    return when (name) {
        "TurnLeft"     -> Icons.Filled.TurnLeft
        "TurnRight"    -> Icons.Filled.TurnRight
        "Straight"     -> Icons.Filled.Straight
        "UTurnLeft"    -> Icons.Filled.UTurnLeft
        "Autorenew"    -> Icons.Filled.Autorenew
        "PlayArrow"    -> Icons.Filled.PlayArrow
        "Place"        -> Icons.Filled.Place
        "ExitToApp"    -> Icons.Filled.ExitToApp
        else           -> Icons.Filled.Navigation
    }
}

/**
 * Plays a 50 ms one-shot vibration at the device's default amplitude on each step change when the
 * haptic toggle is on.
 */
private fun vibrateHaptic(ctx: Context) {
    try {
        // From API 31 the vibrator comes from VibratorManager; older versions use the deprecated
        // VIBRATOR_SERVICE. Either way, a missing service makes the call a no-op through the safe
        // casts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            v?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    } catch (e: Exception) {
        // Any exception is only logged, so a failing vibration never interrupts the step-change
        // effect that called it.
        Log.w("Guidance", "🟥 vibrateHaptic : ${e.message}")
    }
}
