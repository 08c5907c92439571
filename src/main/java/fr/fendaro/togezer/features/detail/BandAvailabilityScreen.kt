/*
 * Shows a full-screen list of the next seven days for one band, where each day has two round
 * buttons and the names of members grouped by answer. The band's slots come from a flow that is
 * collected as Compose state. The day list is built once and passed, with the signed-in user's
 * uid, the slot state, a coroutine scope and the context, to a row builder that returns the
 * content for each index. BandAvailabilityDayContent draws one day from lists of names that have
 * already been split. AvailButton draws each circular choice.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundCard
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.green1
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.red1
import android.content.Context
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun BandAvailabilityScreen(
    bandId: String,
    bandName: String,
    onDismiss: () -> Unit,
) {
    // The context and this screen's coroutine scope are passed down so the per-day click callbacks
    // can launch work that is cancelled when the screen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is read again on every recomposition and is null when no one is signed in. In that case
    // a null uid reaches the row builder.
    val currentUser = FirebaseAuth.getInstance().currentUser
    val currentUid = currentUser?.uid ?: ""
    // Until the flow first emits, the state holds an empty map, so every day starts with no
    // answers and no selected button.
    val slotsState = BandAvailabilityService.slotsFlow(bandId)
        .collectAsState(initial = emptyMap())

    // Generate next 7 days
    val days = remember {
        // The French full day name comes out in lowercase, so replaceFirstChar turns, for example,
        // "lundi" into "Lundi".
        val dayFormat = SimpleDateFormat("EEEE", Locale.FRANCE)
        val dateFormat = SimpleDateFormat("EEE d", Locale.FRANCE)
        (0..6).map { offset ->
            val cal = Calendar.getInstance()
            // Each offset starts from a fresh Calendar, so the additions do not pile up. Offset 0
            // is today and offset 6 is six days later.
            cal.add(Calendar.DATE, offset)
            DayAvailability(
                dayKey = BandAvailabilityService.dayKey(cal.time),
                label = dayFormat.format(cal.time).replaceFirstChar { it.uppercase() },
                shortLabel = dateFormat.format(cal.time),
            )
        }
    }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            stringResource(R.string.band_availability),
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            bandName,
                            color = OnSurfaceMuted,
                            fontSize = 11.sp,
                        )
                    }
                },
                actions = { IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "Fermer") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark,
                    titleContentColor = OnBackground,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    stringResource(R.string.band_availability_hint),
                    color = OnSurfaceMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // The builder is called once per content pass. The lambda it returns takes the
            // LazyItemScope (this) and a day index.
            val ligne = BandAvailabilityItemContent(days, currentUser?.uid, slotsState, scope, bandId, context)
            // This produces one lazy item per generated day, which is seven rows.
            items(days.size) { index -> ligne(this, index) }

            // Trailing space so the last day is not flush against the bottom edge of the list.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Un jour : son nom et sa date, mes deux boutons (disponible, occupé) et qui a répondu quoi ; les
 * disponibles ressortent en menthe quand ils sont plus nombreux que les occupés.
 */
@Composable
internal fun BandAvailabilityDayContent(
    available: List<String>,
    busy: List<String>,
    day: DayAvailability,
    highlight: Boolean,
    mySlot: String,
    scope: CoroutineScope,
    bandId: String,
    context: Context,
) {
    // The fixed 60dp date column keeps both buttons at the same horizontal position on every day.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Date
            Column(modifier = Modifier.width(60.dp)) {
                Text(day.label, color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(day.shortLabel, color = OnSurfaceMuted, fontSize = 11.sp)
            }
            // My buttons
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A button is selected only when mySlot matches its exact string. Any other value,
                // such as an empty one, leaves both buttons unselected.
                AvailButton(label = "✓", selected = mySlot == "available", color = green1, onClick = LaunchSetAvailable(scope, bandId, day, context))
                AvailButton(label = "✗", selected = mySlot == "busy", color = red1, onClick = LaunchSetBusy(scope, bandId, day, context))
            }
        }
        // Each name line is shown only when its list is not empty. Only the available line changes
        // colour with highlight; the busy line always stays muted.
        if (available.isNotEmpty()) Text("✓ " + available.joinToString(", "), color = if (highlight) TogezerMint else OnSurfaceMuted, fontSize = 12.sp)
        if (busy.isNotEmpty()) Text("✗ " + busy.joinToString(", "), color = OnSurfaceMuted, fontSize = 12.sp)
    }
}

/**
 * The Surface is clipped before clickable, so the touch area and ripple stay inside the circle.
 * When selected, the background is the given colour at 20% alpha and the label is in full colour.
 * When unselected, it has a faint white fill and a muted label.
 */
@Composable
private fun AvailButton(label: String, selected: Boolean, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.size(36.dp).clip(CircleShape).clickable { onClick() },
        shape = CircleShape,
        color = if (selected) color.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            Text(label, color = if (selected) color else OnSurfaceMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
