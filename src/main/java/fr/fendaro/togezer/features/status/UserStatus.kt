/*
 * Lets the signed-in user view, clear or replace a short status made of an emoji, a text and an
 * expiry. On entry the sheet loads the stored status through UserStatusService.loadMyStatus and,
 * if it is active, shows it in a banner with a clear action. Tapping a mood chip saves at once
 * through setStatusFromMood and closes the sheet on success. The preset grid, the emoji grid, the
 * text field and the duration row only edit state holders kept at sheet level, and the set button
 * later sends them through setStatus. The isSaving flag stops mood taps and the button while a
 * save coroutine runs.
 */
package fr.fendaro.togezer.features.status

import android.content.Context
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Snapshot of the status fields read from the user document; moodID is what lets a mood chip
 * appear selected.
 */
data class UserStatus(
    val emoji: String,
    val text: String,
    val expiresAt: Date,
    val moodID: String? = null,    // null si statut libre
) {
    /**
     * Compared with the clock on every read, so the same object turns expired once time passes.
     * Date.before is strict, so a status whose expiresAt equals the current instant still counts
     * as not expired.
     */
    val isExpired: Boolean get() = expiresAt.before(Date())
    /**
     * A status needs both a future expiry and non-blank text. clearStatus writes empty text and an
     * expiry of now, so a cleared status fails both checks.
     */
    val isActive: Boolean get() = !isExpired && text.isNotBlank()
}

/**
 * Each preset holds an id, an emoji, a label and a default expiry. The list order is the display
 * order in the two-column grid, so these eight entries fill four rows of the 280dp grid.
 */
val STATUS_PRESETS = listOf(
    StatusPreset("office", "\uD83D\uDCBC", "Au bureau", StatusExpiry.TONIGHT),
    StatusPreset("vacation", "\uD83C\uDFD6\uFE0F", "En vacances", StatusExpiry.SEVEN_DAYS),
    StatusPreset("tonight", "\uD83C\uDF19", "Dispo ce soir", StatusExpiry.TONIGHT),
    StatusPreset("coffee", "\u2615", "Pause café", StatusExpiry.ONE_HOUR),
    StatusPreset("focus", "\uD83C\uDFAF", "En mode focus", StatusExpiry.TONIGHT),
    StatusPreset("travel", "\u2708\uFE0F", "En déplacement", StatusExpiry.TOMORROW),
    StatusPreset("weekend", "\uD83C\uDF89", "En week-end", StatusExpiry.TOMORROW),
    StatusPreset("sick", "\uD83E\uDD12", "Malade", StatusExpiry.TOMORROW),
)

/**
 * Sixteen options fill exactly two rows of the eight-column picker grid inside its 80dp height.
 * The first eight strings are the same as the preset emojis, in the same order.
 */
val EMOJI_OPTIONS = listOf(
    "\uD83D\uDCBC", "\uD83C\uDFD6\uFE0F", "\uD83C\uDF19", "\u2615", "\uD83C\uDFAF", "\u2708\uFE0F", "\uD83C\uDF89", "\uD83E\uDD12",
    "\uD83C\uDFE0", "\uD83C\uDF55", "\uD83C\uDFAE", "\uD83D\uDCDA", "\uD83C\uDFCB\uFE0F", "\uD83C\uDFB5", "\uD83D\uDCA1", "\uD83C\uDF3F",
)

/**
 * TopAppBar is marked experimental in Material3, so the opt-in is needed for it to compile without
 * an error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserStatusSheet(onDismiss: () -> Unit) {
    // Used only to read the device locale that picks the mood labels.
    val context = LocalContext.current
    // Save and clear coroutines run in this scope, which is cancelled when the sheet leaves
    // composition. The service rethrows CancellationException instead of logging it.
    val coroutineScope = rememberCoroutineScope()

    // Stays null until the load finishes, and also when there is no active status. The banner and
    // the mood highlight both read it.
    var currentStatus by remember { mutableStateOf<UserStatus?>(null) }
    // This default emoji is shown and saved when no preset or option is picked. It is not in
    // EMOJI_OPTIONS, so none of the picker cells appears highlighted at first.
    // The cells of the grids and the duration row (StatusPresetItem, StatusEmojiItem,
    // UserStatusSheetItemContent) share these states with the sheet.
    val selectedEmojiState = remember { mutableStateOf("\uD83D\uDCAC") }
    // The delegate is for reads and writes inside the sheet, while the State object itself goes to
    // the grid cells.
    var selectedEmoji by selectedEmojiState
    val customTextState = remember { mutableStateOf("") }
    var customText by customTextState
    val selectedExpiryState = remember { mutableStateOf(StatusExpiry.TONIGHT) }
    var selectedExpiry by selectedExpiryState
    val isEmojiPickerExpandedState = remember { mutableStateOf(false) }
    var isEmojiPickerExpanded by isEmojiPickerExpandedState
    // True only while a save coroutine is between its start and the service's return. It disables
    // the mood chips and the set button and swaps the button label for a spinner.
    var isSaving by remember { mutableStateOf(false) }

    // Only the text decides whether saving is allowed, because selectedEmoji always holds a value.
    // Text made only of spaces keeps the button disabled, which matches isActive treating blank
    // text as no status.
    val hasContent = customText.isNotBlank()

    // The Unit key runs the load once each time the sheet enters composition. The result is null
    // when signed out, when a field is missing, when the status has expired, or when the read
    // fails.
    LaunchedEffect(Unit) {
        currentStatus = UserStatusService.loadMyStatus()
    }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = {
                    Text("Mon statut", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                },
                actions = {
                    TextButton(onClick = onDismiss) {
                        Text("Fermer", color = TogezerCyan)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark,
                    titleContentColor = OnBackground,
                ),
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(BackgroundDark),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Current status banner
            currentStatus?.let { status ->
                if (status.isActive) {
                    // The check is repeated here because isActive reads the clock, so a status
                    // loaded as active can expire before a recomposition.
                    item {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = TogezerMint.copy(alpha = 0.08f),
                            border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                                brush = Brush.linearGradient(
                                    listOf(
                                        TogezerMint.copy(alpha = 0.2f),
                                        TogezerMint.copy(alpha = 0.1f),
                                    )
                                ),
                            ),
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(status.emoji, fontSize = 28.sp)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(status.text, color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    Text("Statut actif", color = TogezerMint, fontSize = 11.sp)
                                }
                                Surface(
                                    modifier = Modifier
                                        .clickable {
                                            // The banner is hidden by setting currentStatus to
                                            // null once clearStatus has returned.
                                            coroutineScope.launch {
                                                UserStatusService.clearStatus()
                                                currentStatus = null
                                            }
                                        },
                                    shape = RoundedCornerShape(12.dp),
                                    color = Error.copy(alpha = 0.1f),
                                ) {
                                    Text(
                                        "Effacer",
                                        color = Error,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Mood section: a mood becomes the status until tonight.
            item {
                Text(
                    "HUMEUR",
                    color = OnSurfaceMuted.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
            }

            item {
                // True only when the first locale's language is exactly "en"; every other language
                // gets the non-English label. The same flag goes to both the chip text and
                // setStatusFromMood, so the saved text matches what the chip showed.
                val isEN = context.resources.configuration.locales[0].language == "en"
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is highlighted when the loaded status has that mood's id. A free
                    // status is saved without a mood id, so no chip lights up for it.
                    items(MoodCatalog.all) { mood ->
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = if (currentStatus?.moodID == mood.id) TogezerCyan.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f),
                            modifier = Modifier.clickable(enabled = !isSaving) {
                                // A mood save ignores the selected duration and the custom text;
                                // setStatusFromMood always uses TONIGHT. If it returns false,
                                // isSaving is reset and the sheet stays open so the user can try
                                // again.
                                coroutineScope.launch {
                                    isSaving = true
                                    val ok = UserStatusService.setStatusFromMood(mood, isEN)
                                    isSaving = false
                                    if (ok) onDismiss()
                                }
                            },
                        ) {
                            Text(
                                "${mood.emoji} ${mood.label(isEN)}",
                                color = OnSurfaceMuted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                            )
                        }
                    }
                }
            }

            // Presets section
            item {
                Text(
                    "SUGGESTIONS",
                    color = OnSurfaceMuted.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
            }

            item {
                // A lazy grid nested inside the LazyColumn needs a bounded height, otherwise
                // Compose rejects the unbounded vertical constraint. The fixed 280dp gives it that
                // bound.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.height(280.dp),
                ) {
                    // Built inside the grid scope with the four state holders, so a tap on a cell
                    // can change the sheet's text, emoji, expiry and picker fields. Each item
                    // passes its grid item scope and its index to the cell.
                    val presetItem = StatusPresetItem(STATUS_PRESETS, customTextState, selectedEmojiState, selectedExpiryState, isEmojiPickerExpandedState)
                    items(STATUS_PRESETS.size) { i -> presetItem(this, i) }
                }
            }

            // Custom section toggle
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Only shows or hides the picker. The emoji and text live at sheet level,
                        // so they are kept when it collapses.
                        isEmojiPickerExpanded = !isEmojiPickerExpanded
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "\u270F\uFE0F Statut personnalisé",
                        modifier = Modifier.weight(1f),
                        color = TogezerViolet,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Icon(
                        if (isEmojiPickerExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = "Toggle",
                        tint = OnSurfaceMuted.copy(alpha = 0.4f),
                    )
                }
            }

            // Collapsing removes the grid and the text field from the list but keeps customText.
            // Text typed and then hidden still enables the set button and is still saved.
            if (isEmojiPickerExpanded) {
                item {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(8),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.height(80.dp),
                    ) {
                        // 16 options over 8 fixed columns gives 2 rows, which is what the 80dp
                        // height holds.
                        val emojiItem = StatusEmojiItem(EMOJI_OPTIONS, selectedEmojiState)
                        items(EMOJI_OPTIONS.size) { i -> emojiItem(this, i) }
                    }
                }

                item {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color.White.copy(alpha = 0.06f),
                    ) {
                        Row(
                            Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Preview of the emoji that the set button will save, whether it came
                            // from a preset, from the grid or from the default.
                            Text(selectedEmoji, fontSize = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            TextField(
                                value = customText,
                                onValueChange = { customText = it },
                                modifier = Modifier.weight(1f),
                                placeholder = {
                                    Text("Ton statut", color = OnSurfaceMuted.copy(alpha = 0.3f))
                                },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedTextColor = OnBackground,
                                    unfocusedTextColor = OnBackground,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                    cursorColor = TogezerViolet,
                                ),
                            )
                        }
                    }
                }
            }

            // Expiry selector
            item {
                Text(
                    "DURÉE",
                    color = OnSurfaceMuted.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
            }

            item {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // StatusExpiry.entries lists the values in declaration order, one chip per
                    // value. The factory result is cast to the item-content lambda type that
                    // items(count) expects, and the chips write their choice into
                    // selectedExpiryState.
                    items(StatusExpiry.entries.size, itemContent =
                        UserStatusSheetItemContent(StatusExpiry.entries, selectedExpiryState) as @Composable LazyItemScope.(Int) -> Unit)
                }
            }

            // Set button
            item {
                // The onClick repeats the enabled condition, so a tap that arrives before the next
                // recomposition cannot start a second save.
                Button(
                    onClick = {
                        if (hasContent && !isSaving) {
                            coroutineScope.launch {
                                isSaving = true
                                // No mood id is passed, so the service deletes statusMoodID and
                                // the new status no longer highlights any mood chip.
                                UserStatusService.setStatus(selectedEmoji, customText, selectedExpiry)
                                isSaving = false
                                onDismiss()
                            }
                        }
                    },
                    enabled = hasContent && !isSaving,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // The button has a transparent container and zero content padding so that this
                    // Box's background fills the whole button. When disabled, the gradient uses
                    // the same faint white twice, which gives a flat color.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                if (hasContent && !isSaving)
                                    Brush.linearGradient(listOf(TogezerCyan, TogezerPink))
                                else
                                    Brush.linearGradient(listOf(Color.White.copy(alpha = 0.05f), Color.White.copy(alpha = 0.05f))),
                                shape = RoundedCornerShape(14.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While saving, the spinner replaces the emoji and label. The Box
                        // background also goes flat because its condition includes !isSaving.
                        if (isSaving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Hidden from accessibility so a screen reader reads only the
                                // action label and not the emoji.
                                Text(selectedEmoji, modifier = Modifier.clearAndSetSemantics {}, fontSize = 18.sp)
                                Text(
                                    "Définir mon statut",
                                    color = if (hasContent) Color.White else OnSurfaceMuted.copy(alpha = 0.3f),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Black,
                                )
                            }
                        }
                    }
                }
            }

            item {
                // A footer that states the behaviour of setStatus: one status per user, written
                // over the fields of the previous one.
                Text(
                    "Ton statut sera visible pendant la durée choisie. Il remplacera le statut précédent.",
                    color = OnSurfaceMuted.copy(alpha = 0.3f),
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
