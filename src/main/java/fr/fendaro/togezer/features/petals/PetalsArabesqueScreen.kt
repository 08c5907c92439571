/*
 * Runs a one-finger selection screen: the finger slides from the centre of a square board into one
 * of four quadrant petals, then onto an option in that petal's list, and holding over an option
 * for DWELL_MS validates it. The pure hit-test helpers (petalAt, hitInList, isInDeadZone,
 * listCenterFor) work in board pixels and are called from the pointer loop in
 * PetalsArabesqueScreen. That loop only writes hover and dwell-start state, and separate
 * LaunchedEffect timers turn that state into validation, auto-scroll and completion. The lists for
 * WHO and WHERE come from a Firestore query and from SpotsRepository, and optionsFor supplies the
 * other two. Once all four petals hold a selection, a confetti overlay plays and onComplete
 * receives the map after 1.5 s.
 */
package fr.fendaro.togezer.features.petals

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.spots.SpotsRepository
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Side of the square board in dp; all pixel geometry below uses the board's top-left corner as
 * origin.
 */
private const val BOARD_DP = 340f

/**
 * Distance in dp from the board centre to each petal centre, used both to draw the petals and in
 * isInDeadZone.
 */
private const val PETAL_DIST_DP = 110f

private const val PETAL_R_DP = 54f

/**
 * Matches half of the 140 dp diameter that PetalRadialView grows to when active or validated.
 */
private const val ACTIVE_PETAL_R_DP = 70f

/**
 * Hit radius of the centre; it equals half of the 80 dp centre circle drawn on the board.
 */
private const val CENTER_R_DP = 40f

/**
 * Extra margin around the active petal within which the finger keeps that petal active.
 */
private const val DEAD_ZONE_DP = 20f

/**
 * Height of one list row; the pointer maths and the drawn rows must use the same value or hits
 * land on the wrong row.
 */
private const val ITEM_H_DP = 32f

/**
 * Height of the up and down arrow strips that sit outside the row viewport.
 */
private const val ARROW_H_DP = 20f

/**
 * Width of the options list; hitInList uses half of it as the horizontal hit range.
 */
private const val LIST_W_DP = 160f

/**
 * Number of rows shown at once; the scroll offset ranges from 0 to list size minus this value.
 */
private const val ITEMS_VISIBLE = 4

/**
 * How long the finger must stay on the same option before it is locked in.
 */
private const val DWELL_MS = 1400L

private const val HOVER_DEBOUNCE_MS = 80L

/**
 * Angle (en degrés, repère écran) de chaque pétale autour du centre :
 * - WHO    = -135° (haut-gauche)
 * - WHAT   = -45°  (haut-droite)
 * - WHEN   = +45°  (bas-droite)
 * - WHERE  = +135° (bas-gauche)
 */
private val PETAL_ANGLES: Map<Petal, Double> = mapOf(
    Petal.WHO to -135.0,
    Petal.WHAT to -45.0,
    Petal.WHEN to 45.0,
    Petal.WHERE to 135.0,
)

/** Pétale sous le doigt selon son quadrant, ou null dans le cercle central. */
internal fun petalAt(posPx: Offset, centerPx: Offset, centerRadiusPx: Float): Petal? {
    // Centre hits are tested with squared distances, which avoids a square root.
    val dx = posPx.x - centerPx.x
    val dy = posPx.y - centerPx.y
    // Example at density 1 with a 340 px board: a point at (180, 190) is 22.4 px from (170, 170),
    // inside the 40 px radius, so it returns null.
    if (dx * dx + dy * dy < centerRadiusPx * centerRadiusPx) return null
    // A point exactly on the vertical centre line counts as right, and one on the horizontal line
    // as bottom, so ties fall to WHAT or WHEN.
    val left = posPx.x < centerPx.x
    val top = posPx.y < centerPx.y
    // Only the quadrant matters, not the distance, so any point outside the centre circle, even
    // far off the petal, maps to a petal.
    return when {
        top && left -> Petal.WHO
        top && !left -> Petal.WHAT
        !top && left -> Petal.WHERE
        else -> Petal.WHEN
    }
}

/** Centre (px, repère du plateau) de la liste d'options du pétale. */
internal fun listCenterFor(
    petal: Petal,
    boardPx: Float,
    petalDistPx: Float,
    activePetalRadiusPx: Float,
): Offset {
    // Uses the same angle table as the drawn petals; a petal missing from PETAL_ANGLES would fall
    // back to 0°, straight right.
    val rad = Math.toRadians(PETAL_ANGLES[petal] ?: 0.0)
    // The distance from the centre is the 200 dp at which the list is drawn, converted to px using
    // the petal distance. Example at density 1: 200. For WHAT at -45° on a 340 board, that puts
    // the list centre near (311.4, 28.6), in board coordinates.
    val dist = petalDistPx / PETAL_DIST_DP * 200f
    val half = boardPx / 2f
    // Screen y grows downward, so negative angles put the list above the centre.
    return Offset(cos(rad).toFloat() * dist + half, half + sin(rad).toFloat() * dist)
}

/** Option ou flèche de la liste sous le doigt. */
internal fun hitInList(
    posPx: Offset,
    petal: Petal,
    options: List<PetalOption>,
    scrollOffset: Float,
    listCenter: Offset,
    listWPx: Float,
    itemHPx: Float,
    arrowHPx: Float,
): HitResult {
    // An empty list never hits, so the WHO or WHERE petal with nothing loaded cannot start a dwell
    // or a scroll.
    if (options.isEmpty()) return HitResult()
    // Horizontal test: the finger must be within half the list width of the list centre.
    if (abs(posPx.x - listCenter.x) > listWPx / 2f) return HitResult()
    val dy = posPx.y - listCenter.y
    // The row viewport is centred on listCenter, and each arrow strip extends arrowHPx beyond its
    // top or bottom edge.
    val viewportH = ITEMS_VISIBLE * itemHPx
    val half = viewportH / 2f
    // Example at density 1: viewport 128 px, half 64, so anything more than 84 px above or below
    // the centre misses.
    if (abs(dy) > arrowHPx + half) return HitResult()
    // A 0.001 tolerance keeps float drift from reporting a scrollable direction at the ends of the
    // range.
    val canUp = scrollOffset > 0.001f
    val canDown = scrollOffset < options.size - ITEMS_VISIBLE - 0.001f
    val top = -viewportH / 2f
    // Arrow strips count only when scrolling that way is still possible, which matches when
    // OptionsListInteractive draws them.
    if (dy < top && canUp) return HitResult(null, ArrowDir.UP)
    if (dy > half && canDown) return HitResult(null, ArrowDir.DOWN)
    // A finger in a strip whose direction is exhausted falls through to here and hits nothing.
    if (dy < top || dy > half) return HitResult()
    // Row index counts from the viewport top plus the scroll offset. Example: dy = -10, half 64,
    // row 32, offset 2 gives 54/32 = 1.69, plus 2 = 3.69, truncated to row 3.
    val index = ((dy + half) / itemHPx + scrollOffset).toInt()
    return if (index >= 0 && index < options.size) HitResult(options[index]) else HitResult()
}

/** Vrai si le doigt reste dans la marge autour du pétale actif. */
internal fun isInDeadZone(
    posPx: Offset,
    activePetal: Petal,
    boardPx: Float,
    petalDistPx: Float,
    activePetalRadiusPx: Float,
    deadZonePx: Float,
): Boolean {
    // A petal with no angle never counts as in the margin, so the pointer loop falls back to
    // quadrant detection.
    val angle = PETAL_ANGLES[activePetal] ?: return false
    val rad = Math.toRadians(angle)
    val half = boardPx / 2f
    // Rebuilds the active petal centre the same way it is drawn: for WHO at -135° on a 340 px
    // board, cx = cy ≈ 170 - 77.8 = 92.2.
    val cx = cos(rad).toFloat() * petalDistPx + half
    val cy = half + sin(rad).toFloat() * petalDistPx
    val limit = activePetalRadiusPx + deadZonePx
    // The margin is a square of half-side radius plus dead zone, 90 dp, not a circle, so diagonal
    // corners reach further than the edge midpoints.
    return abs(posPx.x - cx) <= limit && abs(posPx.y - cy) <= limit
}

/**
 * "Geste continu" (E5.2) : glisser du centre vers un pétale pour l'activer, puis
 * vers une option de sa liste ; l'option survolée pendant [DWELL_MS] est validée.
 * Une fois les 4 pétales validés, des confettis s'affichent puis [onComplete]
 * reçoit les sélections.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PetalsArabesqueScreen(
    isEN: Boolean = false,
    onDismiss: () -> Unit,
    onComplete: (Map<Petal, PetalOption>) -> Unit = {},
) {
    // All dp constants are turned into pixels once per composition, because pointer positions
    // arrive in pixels of the board's Box.
    val density = LocalDensity.current
    val boardPx = with(density) { BOARD_DP.dp.toPx() }
    val centerPx = Offset(boardPx / 2f, boardPx / 2f)
    val centerRPx = with(density) { CENTER_R_DP.dp.toPx() }
    val petalDistPx = with(density) { PETAL_DIST_DP.dp.toPx() }
    val activePetalRPx = with(density) { ACTIVE_PETAL_R_DP.dp.toPx() }
    val deadZonePx = with(density) { DEAD_ZONE_DP.dp.toPx() }
    val itemHPx = with(density) { ITEM_H_DP.dp.toPx() }
    val arrowHPx = with(density) { ARROW_H_DP.dp.toPx() }
    val listWPx = with(density) { LIST_W_DP.dp.toPx() }

    // The active petal stays set after the finger lifts, and only a move into another quadrant
    // replaces it.
    var activePetal by remember { mutableStateOf<Petal?>(null) }
    var centerHighlighted by remember { mutableStateOf(false) }

    // These states are read inside the long-lived pointer coroutine through .value, so the loop
    // always sees the latest set and map rather than a captured copy.
    val validated = remember { mutableStateOf<Set<Petal>>(emptySet()) }
    val selections = remember { mutableStateOf<Map<Petal, PetalOption>>(emptyMap()) }

    var hoveredOption by remember { mutableStateOf<PetalOption?>(null) }
    var hoveredArrow by remember { mutableStateOf<ArrowDir?>(null) }
    val scrollOffsets = remember { mutableStateOf<Map<Petal, Float>>(emptyMap()) }

    // Timestamps of when the current option or arrow hover began, or null when nothing is hovered;
    // the LaunchedEffects below are keyed on them.
    val dwellStartAt = remember { mutableStateOf<Long?>(null) }
    val arrowDwellStartAt = remember { mutableStateOf<Long?>(null) }
    var dwellProgress by remember { mutableStateOf(0f) }

    // fingerTrace is the current gesture's path; persistedTraces keeps one frozen path per
    // validated petal.
    val fingerTrace = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val persistedTraces = remember { mutableStateOf<List<List<Offset>>>(emptyList()) }

    // Guard that makes the completion effect fire only once and also shows the confetti overlay.
    var justCompleted by remember { mutableStateOf(false) }

    // Fetch dynamique bands + saved spots.
    val db = remember { FirebaseFirestore.getInstance() }
    val context = LocalContext.current
    // With no signed-in user the uid is empty, and the loading effect below then returns early.
    val uid = remember { FirebaseAuth.getInstance().currentUser?.uid.orEmpty() }
    val bands = remember { mutableStateOf<List<PetalOption>>(emptyList()) }
    val spots = remember { mutableStateOf<List<PetalOption>>(emptyList()) }
    // Keyed on uid, so the queries run once per user for as long as this screen stays composed.
    LaunchedEffect(uid) {
        // This early return skips both loads, so WHO and WHERE stay empty lists when no user is
        // signed in.
        if (uid.isBlank()) return@LaunchedEffect
        try {
            val snap = db.collection("groups")
                .whereArrayContains("memberUIDs", uid)
                .get().await()
            // Groups without a name are dropped, and a missing emoji falls back to the group icon.
            bands.value = snap.documents.mapNotNull { doc ->
                val name = doc.getString("name") ?: return@mapNotNull null
                PetalOption(doc.id, doc.getString("emoji") ?: "👥", name)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Pas de bands proposées si la lecture échoue.
        }
        // Les lieux enregistrés sont ceux que garde SpotsRepository, lus même si la lecture des bandes échoue.
        spots.value = SpotsRepository(context).loadLocalPlaces().map { PetalOption(it.id, "📍", it.name) }
    }

    // Auto complete : 4 validés + Confetti view
    LaunchedEffect(validated.value.size, selections.value.size) {
        // Both counts must reach 4, since a petal is added to both in the same dwell step, and
        // justCompleted stops a second run when a key changes again.
        if (validated.value.size == 4 && selections.value.size == 4 && !justCompleted) {
            justCompleted = true
            // The delay leaves the confetti overlay on screen before the caller receives the
            // selections.
            delay(1500L)
            onComplete(selections.value)
        }
    }

    // Reset hover state when active petal changes
    LaunchedEffect(activePetal) {
        // Changing petal drops any dwell or scroll timer, so a dwell started on one petal's list
        // can never validate another petal.
        hoveredOption = null
        hoveredArrow = null
        dwellStartAt.value = null
        arrowDwellStartAt.value = null
        dwellProgress = 0f
    }

    // Dwell fill animation + lock scheduler.
    LaunchedEffect(dwellStartAt.value, hoveredOption) {
        // The effect restarts whenever the start time or hovered option changes, and returns at
        // once when either is null.
        val startedAt = dwellStartAt.value ?: return@LaunchedEffect
        val opt = hoveredOption ?: return@LaunchedEffect
        val petal = activePetal ?: return@LaunchedEffect
        // Polls about every 16 ms to update the ring and to check whether the dwell is done.
        while (true) {
            // Leaves if the pointer loop has moved on since this run started, since the restarted
            // effect takes over.
            if (dwellStartAt.value != startedAt || hoveredOption != opt) break
            val elapsed = (System.currentTimeMillis() - startedAt).toFloat()
            // Example: 700 ms after the start, progress is 700/1400 = 0.5, a half ring.
            dwellProgress = (elapsed / DWELL_MS.toFloat()).coerceIn(0f, 1f)
            if (dwellProgress >= 1f) {
                selections.value = selections.value + (petal to opt)
                validated.value = validated.value + petal
                // The trace is copied into the persisted list and the live trace cleared, so each
                // validated petal keeps its own solid path.
                persistedTraces.value = persistedTraces.value + listOf(fingerTrace.value.toList())
                fingerTrace.value = emptyList()
                dwellStartAt.value = null
                hoveredOption = null
                dwellProgress = 0f
                break
            }
            delay(16L)
        }
    }

    // Auto-scroll scheduler.
    LaunchedEffect(arrowDwellStartAt.value, hoveredArrow) {
        // Same restart pattern as the dwell timer, keyed on the arrow start time and direction.
        val startedAt = arrowDwellStartAt.value ?: return@LaunchedEffect
        val dir = hoveredArrow ?: return@LaunchedEffect
        val petal = activePetal ?: return@LaunchedEffect
        while (true) {
            if (arrowDwellStartAt.value != startedAt || hoveredArrow != dir) break
            val elapsedSec = (System.currentTimeMillis() - startedAt) / 1000f
            // Speed climbs from 1 to 4 over the first 3 s of holding the arrow.
            val speed = 1f + minOf(3f, elapsedSec)
            // The step is in rows per tick: 1/60 of a row at first, 4/60 after 3 s, with about 16
            // ms between ticks.
            val step = speed / 60f
            val list = optionsFor(isEN, bands.value, spots.value, petal)
            // Example: 6 options with 4 visible allow offsets 0 to 2; lists of 4 or fewer cannot
            // scroll.
            val maxOff = maxOf(0f, (list.size - ITEMS_VISIBLE).toFloat())
            val current = scrollOffsets.value[petal] ?: 0f
            val next = when (dir) {
                ArrowDir.DOWN -> minOf(current + step, maxOff)
                ArrowDir.UP -> maxOf(current - step, 0f)
            }
            // Offsets are stored per petal, so each list keeps its scroll position when another
            // petal is active.
            scrollOffsets.value = scrollOffsets.value + (petal to next)
            delay(16L)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (isEN) "Continuous gesture" else "Geste continu",
                        fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    )
                },
                actions = {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = BackgroundDark,
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            Text(
                if (isEN) "E5.2 : slide from center to a petal, then to an option."
                else "E5.2 : glisse du centre vers un pétale, puis vers une option.",
                color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(30.dp))

            // ===== Board =====
            Box(
                Modifier
                    .size(BOARD_DP.dp)
                    .pointerInput(bands.value, spots.value) {
                        // The pointerInput is keyed on both loaded lists, so the gesture coroutine
                        // restarts with fresh captures once a Firestore or spots load finishes.
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // A press that starts inside the centre circle lights its border; the
                            // live trace restarts from the press point.
                            centerHighlighted = petalAt(down.position, centerPx, centerRPx) == null
                            fingerTrace.value = listOf(down.position)
                            // Handles one pointer move per pass until the first tracked pointer
                            // lifts or disappears.
                            while (true) {
                                val event = awaitPointerEvent()
                                // Only the first change is followed, so a second finger does not
                                // drive selection.
                                val change = event.changes.firstOrNull() ?: break
                                if (!change.pressed) break
                                // Consumed so no other handler also reacts to the move.
                                change.consume()
                                val pos = change.position
                                fingerTrace.value = fingerTrace.value + pos

                                val current = activePetal
                                // Lists are only hit-tested for an active petal that is not
                                // validated yet, matching when the list is drawn.
                                if (current != null && current !in validated.value) {
                                    val options = optionsFor(isEN, bands.value, spots.value, current)
                                    val hit = hitInList(
                                        pos, current, options, scrollOffsets.value[current] ?: 0f,
                                        listCenterFor(current, boardPx, petalDistPx, activePetalRPx),
                                        listWPx, itemHPx, arrowHPx,
                                    )
                                    val now = System.currentTimeMillis()
                                    val hitOption = hit.option
                                    val hitArrow = hit.arrow
                                    // An option hit has priority: a new option restarts the dwell
                                    // clock, and staying on the same one keeps the clock running.
                                    if (hitOption != null) {
                                        if (hitOption != hoveredOption) {
                                            hoveredOption = hitOption
                                            dwellStartAt.value = now
                                            dwellProgress = 0f
                                        }
                                        hoveredArrow = null
                                        arrowDwellStartAt.value = null
                                        continue
                                    }
                                    // An arrow hit cancels any dwell so the option under the
                                    // scroll does not get validated by accident.
                                    if (hitArrow != null) {
                                        if (hitArrow != hoveredArrow) {
                                            hoveredArrow = hitArrow
                                            arrowDwellStartAt.value = now
                                        }
                                        hoveredOption = null
                                        dwellStartAt.value = null
                                        dwellProgress = 0f
                                        continue
                                    }
                                    // Le pétale actif reste actif tant que le doigt est dans sa marge.
                                    if (isInDeadZone(pos, current, boardPx, petalDistPx, activePetalRPx, deadZonePx)) {
                                        // Inside the margin nothing changes, so the finger can
                                        // travel from the petal toward its list without switching
                                        // petals.
                                        continue
                                    }
                                }
                                // Everything else clears hovers and timers, then falls back to
                                // quadrant detection.
                                hoveredOption = null
                                hoveredArrow = null
                                dwellStartAt.value = null
                                arrowDwellStartAt.value = null
                                dwellProgress = 0f
                                // Over the centre the active petal is kept, and in another
                                // quadrant it switches, which also resets hovers through the
                                // activePetal effect.
                                val petal = petalAt(pos, centerPx, centerRPx)
                                centerHighlighted = petal == null
                                // A validated petal can become active again, but its list is not
                                // shown and it cannot be selected a second time.
                                if (petal != null) activePetal = petal
                            }
                            // On lift all hover and timer state is cleared, so lifting the finger
                            // before DWELL_MS validates nothing; the live trace stays drawn until
                            // the next press.
                            centerHighlighted = false
                            hoveredOption = null
                            hoveredArrow = null
                            dwellStartAt.value = null
                            arrowDwellStartAt.value = null
                            dwellProgress = 0f
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Drawn first in the Box, so the traces sit under the petals, the list and the
                // centre circle.
                Canvas(Modifier.matchParentSize()) {
                    // Dash pattern of 10 px drawn and 6 px gap, for the live trace only.
                    val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 6f), 0f)
                    // Traces persistées (mint semi-transparent).
                    persistedTraces.value.forEach { segment ->
                        if (segment.size >= 2) {
                            // Each path is drawn as straight segments between consecutive pointer
                            // samples; single-point paths draw nothing.
                            for (i in 0 until segment.size - 1) {
                                drawLine(
                                    color = TogezerMint.copy(alpha = 0.5f),
                                    start = segment[i], end = segment[i + 1],
                                    strokeWidth = 5f,
                                )
                            }
                        }
                    }
                    // Trace en cours (pointillé, plus opaque).
                    if (fingerTrace.value.size >= 2) {
                        // The live trace is dashed and more opaque, which keeps it apart from the
                        // finished paths.
                        for (i in 0 until fingerTrace.value.size - 1) {
                            drawLine(
                                color = TogezerMint.copy(alpha = 0.8f),
                                start = fingerTrace.value[i], end = fingerTrace.value[i + 1],
                                strokeWidth = 6f,
                                pathEffect = dash,
                            )
                        }
                    }
                }

                // 4 pétales au repos / actifs / validés.
                Petal.entries.forEach { petal ->
                    val angle = PETAL_ANGLES[petal] ?: 0.0
                    val rad = Math.toRadians(angle)
                    // Offsets are in dp from the Box centre, because the Box centres its children,
                    // so these match petalAt's quadrants and isInDeadZone's centres.
                    val px = (PETAL_DIST_DP * cos(rad)).toFloat().dp
                    val py = (sin(rad) * PETAL_DIST_DP).toFloat().dp
                    PetalRadialView(
                        petal = petal,
                        isActive = activePetal == petal,
                        isValidated = petal in validated.value,
                        option = selections.value[petal],
                        isEN = isEN,
                        modifier = Modifier.offset(px, py),
                    )
                }

                // Liste interactive du pétale actif.
                val active = activePetal
                // The list is shown only while its petal is active and not validated, and only
                // when it has options.
                if (active != null && active !in validated.value) {
                    val list = optionsFor(isEN, bands.value, spots.value, active)
                    if (list.isNotEmpty()) {
                        val angle = PETAL_ANGLES[active] ?: 0.0
                        val rad = Math.toRadians(angle)
                        // The 200 dp offset must agree with listCenterFor, which scales the same
                        // 200 by the pixels-per-dp ratio derived from PETAL_DIST_DP.
                        val lx = (200.0 * cos(rad)).toFloat().dp
                        val ly = (sin(rad) * 200.0).toFloat().dp
                        OptionsListInteractive(
                            list = list,
                            offset = scrollOffsets.value[active] ?: 0f,
                            hovered = hoveredOption,
                            arrow = hoveredArrow,
                            dwellProgress = dwellProgress,
                            isEN = isEN,
                            modifier = Modifier.offset(lx, ly),
                        )
                    }
                }

                // Centre fantôme 80pt.
                Box(
                    Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(TogezerNight)
                        .border(
                            2.dp,
                            Color.White.copy(alpha = if (centerHighlighted) 0.5f else 0.2f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The surrounding 80 dp circle matches the 40 dp hit radius of petalAt, and
                    // its border brightens while centerHighlighted is true.
                    Text("🌸", fontSize = 32.sp)
                }
            }

            Spacer(Modifier.height(20.dp))
            // Progress counts validated petals, and the message switches to the finished text at
            // 4.
            val v = validated.value.size
            Text(
                if (v == 4) (if (isEN) "🎉 All set!" else "🎉 C'est parti !")
                else "$v/4 " + (if (isEN) "petals validated" else "pétales validés"),
                color = if (v == 4) TogezerMint else Color.White.copy(alpha = 0.5f),
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }

        // Placed in the Scaffold content outside the Column, so the confetti covers the whole
        // content area.
        if (justCompleted) {
            ConfettiBurstOverlay()
        }
    }
}

/**
 * Chooses each petal's options: WHO uses the loaded groups, WHAT maps every PlanTheme entry, WHEN
 * is a fixed list of six, and WHERE uses the saved spots.
 */
internal fun optionsFor(
    isEN: Boolean,
    bands: List<PetalOption>,
    spots: List<PetalOption>,
    petal: Petal,
): List<PetalOption> = when (petal) {
    Petal.WHO -> bands
    Petal.WHAT -> PlanTheme.entries.map { PetalOption(it.id, it.emoji, it.label) }
    // The ids stay the same in both languages and only the labels follow isEN.
    Petal.WHEN -> listOf(
        PetalOption("midi", "☀️", if (isEN) "Today noon" else "Ce midi"),
        PetalOption("soir", "🌆", if (isEN) "Tonight" else "Ce soir"),
        PetalOption("nuit", "🌙", if (isEN) "Late tonight" else "Cette nuit"),
        PetalOption("demain-midi", "☀️", if (isEN) "Tomorrow noon" else "Demain midi"),
        PetalOption("demain-soir", "🌆", if (isEN) "Tomorrow night" else "Demain soir"),
        PetalOption("we", "📅", if (isEN) "This weekend" else "Ce week-end"),
    )
    Petal.WHERE -> spots
}

@Composable
private fun PetalRadialView(
    petal: Petal,
    isActive: Boolean,
    isValidated: Boolean,
    option: PetalOption?,
    isEN: Boolean,
    modifier: Modifier = Modifier,
) {
    // Animates the diameter over 200 ms between 108 dp at rest and 140 dp when active or
    // validated.
    val size by animateFloatAsState(
        targetValue = if (isActive || isValidated) 140f else 108f,
        animationSpec = tween(200),
        label = "petal-size",
    )
    Box(
        modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(
                when {
                    // Validated is tested first, so a petal that is both active and validated gets
                    // the stronger fill.
                    isValidated -> TogezerMint.copy(alpha = 0.30f)
                    isActive -> TogezerMint.copy(alpha = 0.15f)
                    else -> Color.White.copy(alpha = 0.06f)
                }
            )
            .border(
                if (isActive || isValidated) 3.dp else 2.dp,
                if (isValidated || isActive) TogezerMint else Color.White.copy(alpha = 0.15f),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Once a selection exists, its emoji and label replace the petal's own.
            Text(option?.emoji ?: petal.emoji, fontSize = 26.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                option?.label ?: petal.label(isEN),
                color = Color.White.copy(alpha = 0.85f), fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            if (isValidated) {
                Text("✓", color = TogezerMint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Liste interactive : items, flèches, et ring de progression sur l'option survolée.
 */
@Composable
private fun OptionsListInteractive(
    list: List<PetalOption>,
    offset: Float,
    hovered: PetalOption?,
    arrow: ArrowDir?,
    dwellProgress: Float,
    isEN: Boolean,
    modifier: Modifier = Modifier,
) {
    // Same thresholds as hitInList, so an arrow is drawn exactly when the hit test can return it.
    val canUp = offset > 0.001f
    val canDown = offset < (list.size - ITEMS_VISIBLE).toFloat() - 0.001f
    Box(
        modifier
            .width(LIST_W_DP.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF141419).copy(alpha = 0.95f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            // The up strip takes layout space only when shown, which pushes the viewport down by
            // ARROW_H_DP.
            if (canUp) {
                Box(
                    Modifier.fillMaxWidth().height(ARROW_H_DP.dp)
                        .background(if (arrow == ArrowDir.UP) TogezerMint.copy(alpha = 0.15f) else Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("^", fontSize = 14.sp, color = Color.White.copy(alpha = 0.6f))
                }
            }
            // viewport visible : ITEMS_VISIBLE items, scrollés via offset.
            val viewportH = (ITEM_H_DP * ITEMS_VISIBLE).dp
            Box(Modifier.fillMaxWidth().height(viewportH), contentAlignment = Alignment.TopStart) {
                // Each row is placed by offset rather than in a scrolling container, so fractional
                // offsets give smooth partial scrolling.
                list.forEachIndexed { i, opt ->
                    val rel = (i - offset) * ITEM_H_DP
                    // Rows more than one row above the viewport or past its bottom are skipped.
                    // Example with offset 1.5: row 0 sits at -48 and is skipped, row 1 at -16 is
                    // partly visible.
                    if (rel < -ITEM_H_DP || rel > viewportH.value) return@forEachIndexed
                    // Hover is matched by id, while the pointer loop compares whole options.
                    val isH = hovered?.id == opt.id
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(ITEM_H_DP.dp)
                            .offset(y = rel.dp)
                            .background(if (isH) TogezerMint.copy(alpha = 0.15f) else Color.Transparent)
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(opt.emoji, fontSize = 13.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            opt.label, fontSize = 11.sp,
                            fontWeight = if (isH) FontWeight.Bold else FontWeight.SemiBold,
                            color = if (isH) Color.White else Color.White.copy(alpha = 0.7f),
                            maxLines = 1,
                        )
                        // The ring appears only on the hovered row and only once the dwell has
                        // started to fill.
                        if (isH && dwellProgress > 0f) {
                            Spacer(Modifier.weight(1f))
                            // The arc starts at the top (-90°) and sweeps clockwise; a full 360°
                            // means the option is about to lock.
                            Canvas(Modifier.size(14.dp)) {
                                drawArc(
                                    color = TogezerMint, startAngle = -90f,
                                    sweepAngle = dwellProgress * 360f,
                                    useCenter = false,
                                    style = Stroke(width = 3f),
                                )
                            }
                        }
                    }
                }
            }
            if (canDown) {
                Box(
                    Modifier.fillMaxWidth().height(ARROW_H_DP.dp)
                        .background(if (arrow == ArrowDir.DOWN) TogezerMint.copy(alpha = 0.15f) else Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("v", fontSize = 14.sp, color = Color.White.copy(alpha = 0.6f))
                }
            }
        }
    }
}

/**
 * Draws 40 falling, spinning rectangles over the whole content area, each moved by its own
 * progress value from 0 to 1.
 */
@Composable
internal fun ConfettiBurstOverlay() {
    // Remembered so the random start positions, delays and spins stay fixed across recompositions.
    val particles = remember {
        List(40) { i ->
            ConfettiParticle(
                leftPct = Random.nextFloat() * 60f + 20f,
                delayMs = (Random.nextFloat() * 300f).toLong(),
                durationMs = (1500f + Random.nextFloat() * 800f).toLong(),
                colorIdx = i % 4,
                rotate = Random.nextFloat() * 360f,
            )
        }
    }
    BoxWithConstraints(
        Modifier.fillMaxSize(),
    ) {
        // Converted to pixels because the particle positions and sizes below are drawn in raw
        // pixels.
        val maxH = with(LocalDensity.current) { maxHeight.toPx() }
        val maxW = with(LocalDensity.current) { maxWidth.toPx() }
        particles.forEach { p ->
            // Each particle waits its own delay of up to 300 ms, then runs for 1500 to 2300 ms.
            val progress by produceState(initialValue = 0f, p) { confettiBurstProgress(p) }
            // colorIdx is i % 4, so each of the four colours is used by 10 particles.
            val color = listOf(
                TogezerMint,
                Color(0xFFFF6B9D),
                Color(0xFFFFD93D),
                Color(0xFF6BCFFF),
            )[p.colorIdx]
            // leftPct runs from 20 to 80, which keeps the particles in the middle 60% of the
            // width.
            val x = p.leftPct / 100f * maxW
            // Falls from 30 px above the top to 30 px below the bottom as progress goes from 0 to
            // 1.
            val y = -30f + (maxH + 60f) * progress
            Canvas(Modifier.matchParentSize()) {
                // Each particle turns two full extra turns over its fall, starting from its random
                // angle.
                val rot = p.rotate + progress * 720f
                rotate(rot, Offset(x, y)) {
                    // The 8 by 12 px rectangle is centred on (x, y) and fades out as it falls,
                    // reaching zero opacity at the end.
                    drawRect(
                        color = color.copy(alpha = 1f - progress),
                        topLeft = Offset(x - 4f, y - 6f),
                        size = Size(8f, 12f),
                    )
                }
            }
        }
    }
}
