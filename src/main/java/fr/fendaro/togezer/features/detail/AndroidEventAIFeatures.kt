/*
 * Builds the full-screen panels for an event's AI and extra features, and most of them share one
 * private layout, AIFeatureShell. The shell shows a header, one action button, an optional result
 * card and a close button, and keeps no state of its own. Each interactive screen holds its own
 * remembered result and isLoading state and passes it to the shell. Its action launches a
 * coroutine that sets loading, clears the old result, calls an API object, then stores either the
 * reply message or a short error text. Instax, StoryKit and Live pass fixed text and an empty
 * action, and StyleTransferScreen builds its own layout around StyleTransferPanel.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.ai.StyleTransferPanel
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch

/**
 * Shared background colour, used by the shell and by StyleTransferScreen, so every panel here
 * paints the same theme colour.
 */
private val BG = TogezerNight

// ─── Helper partagé ───────────────────────────────────────────────────────────

@Composable
private fun AIFeatureShell(
    emoji: String,
    title: String,
    subtitle: String,
    buttonLabel: String,
    isLoading: Boolean,
    result: String,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    // The whole panel scrolls as one column. The bottom padding is applied after verticalScroll,
    // so it adds space inside the scrolled content rather than around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The emoji is drawn as plain text at a large font size, so any emoji string works
            // with no image resource.
            Text(emoji, fontSize = 56.sp)
            Spacer(Modifier.height(12.dp))
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 40.dp))
        }

        // Action button
        Button(
            onClick = onAction,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(52.dp),
            enabled = !isLoading,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TogezerPink),
        ) {
            // While loading, the button is disabled and its label is swapped for a 20dp spinner
            // that fits inside the 52dp button height. This disabling is what stops a second tap
            // from starting a parallel request.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp),
                    color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(buttonLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Result
        if (result.isNotEmpty()) {
            // The card is shown only for a non-empty result. Each action clears result to ""
            // before its call, so an earlier reply disappears while the new request runs.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White.copy(alpha = 0.06f),
            ) {
                Text(
                    text = result,
                    color = Color.White.copy(alpha = 0.80f),
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }

        // Weighted spacer meant to push the close button toward the bottom, after whatever result
        // content is shown.
        Spacer(Modifier.weight(1f))

        // Close
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            // Only this label comes from string resources; title, subtitle and button texts arrive
            // as literals from each caller.
            Text(stringResource(R.string.ai_fermer), color = Color.White.copy(alpha = 0.5f))
        }
    }
}

// ─── AI Montage ───────────────────────────────────────────────────────────────

@Composable
fun AIMontageScreen(eventId: String, eventTitle: String, onDismiss: () -> Unit = {}) {
    // The scope is tied to this composition, so a launched request is cancelled if the screen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    // Both states live only as long as this composition; reopening the screen starts again from an
    // empty result with loading off.
    var result by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    AIFeatureShell(
        emoji = "✨",
        title = "Montage IA",
        subtitle = "L'IA crée un montage photo de ton événement",
        buttonLabel = "Générer le montage",
        isLoading = isLoading,
        result = result,
        onDismiss = onDismiss,
        onAction = {
            scope.launch {
                // Loading is set before the call so that the button is disabled for the whole
                // wait. Clearing result here hides the previous reply.
                isLoading = true
                result = ""
                try {
                    val r = StoriesApi.startAiMontage(eventId)
                    // Unlike the other screens, there is no fallback text here. An empty message
                    // leaves result as "", so the card stays hidden even after a successful call.
                    result = r.message
                } catch (e: Exception) {
                    // The exception message is cut to 80 characters to keep the card short. If the
                    // message is null, the safe call yields null and the template prints "Erreur :
                    // null".
                    result = "Erreur : ${e.message?.take(80)}"
                }
                // Reached after both success and a caught exception, so the button is enabled
                // again either way.
                isLoading = false
            }
        }
    )
}

// ─── AI Poster ────────────────────────────────────────────────────────────────

@Composable
fun AIPosterScreen(eventId: String, eventTitle: String, onDismiss: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    AIFeatureShell(
        emoji = "🎨",
        title = "Affiche IA",
        subtitle = "L'IA génère une affiche pour ton événement",
        buttonLabel = "Générer l'affiche",
        isLoading = isLoading,
        result = result,
        onDismiss = onDismiss,
        onAction = {
            scope.launch {
                isLoading = true
                result = ""
                try {
                    // The poster call is the only one here that sends both the event id and the
                    // event title.
                    val r = StoriesApi.generatePoster(eventId, eventTitle)
                    // ifEmpty supplies a confirmation text when the reply message is empty, so a
                    // success always makes the result card appear.
                    result = r.message.ifEmpty { "Affiche générée ✓" }
                } catch (e: Exception) {
                    result = "Erreur : ${e.message?.take(80)}"
                }
                isLoading = false
            }
        }
    )
}

// ─── AI Playlist ─────────────────────────────────────────────────────────────

@Composable
fun AIPlaylistEventScreen(eventId: String, eventTitle: String, onDismiss: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    AIFeatureShell(
        emoji = "🎵",
        title = "Playlist IA",
        subtitle = "L'IA suggère la playlist parfaite",
        buttonLabel = "Générer la playlist",
        isLoading = isLoading,
        result = result,
        onDismiss = onDismiss,
        onAction = {
            scope.launch {
                isLoading = true
                result = ""
                try {
                    // The title is the first positional argument and the id is passed by name.
                    val r = StoriesApi.generatePlaylist(eventTitle, eventId = eventId)
                    result = r.message.ifEmpty { "Playlist générée ✓" }
                } catch (e: Exception) {
                    result = "Erreur : ${e.message?.take(80)}"
                }
                isLoading = false
            }
        }
    )
}

// ─── Split Story ──────────────────────────────────────────────────────────────

@Composable
fun SplitStoryEventScreen(eventId: String, eventTitle: String, onDismiss: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    AIFeatureShell(
        emoji = "📖",
        title = "Split Story",
        subtitle = "Récit multi-voix de ta soirée",
        buttonLabel = "Assembler le récit",
        isLoading = isLoading,
        result = result,
        onDismiss = onDismiss,
        onAction = {
            scope.launch {
                isLoading = true
                result = ""
                try {
                    // Same launch, clear, call and store pattern as the poster screen, with only
                    // the event id sent.
                    val r = StoriesApi.splitStory(eventId)
                    result = r.message.ifEmpty { "Récit généré ✓" }
                } catch (e: Exception) {
                    result = "Erreur : ${e.message?.take(80)}"
                }
                isLoading = false
            }
        }
    )
}

// ─── DJ Mode ──────────────────────────────────────────────────────────────────

@Composable
fun DJModeScreen(eventId: String, onDismiss: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    AIFeatureShell(
        emoji = "🎧",
        title = "DJ Mode",
        subtitle = "Vote live pour la prochaine musique",
        buttonLabel = "Lancer le DJ Mode",
        isLoading = isLoading,
        result = result,
        onDismiss = onDismiss,
        onAction = {
            scope.launch {
                isLoading = true
                result = ""
                try {
                    // Unlike the other AI screens, this one calls VoicePriorityApi rather than
                    // StoriesApi. The reply is handled the same way, with a fallback when the
                    // message is empty.
                    val r = VoicePriorityApi.startDjMode(eventId)
                    result = r.message.ifEmpty { "DJ Mode démarré ✓" }
                } catch (e: Exception) {
                    result = "Erreur : ${e.message?.take(80)}"
                }
                isLoading = false
            }
        }
    )
}

// ─── Instax Print ─────────────────────────────────────────────────────────────

@Composable
fun InstaxPrintScreen(eventId: String, onDismiss: () -> Unit = {}) {
    // Static panel: isLoading is fixed at false and the result text is a constant, so the card is
    // always visible. onAction is empty, so pressing the button changes no state.
    AIFeatureShell(
        emoji = "📷",
        title = "Instax Print",
        subtitle = "Imprime tes photos en format polaroid",
        buttonLabel = "Sélectionner les photos",
        isLoading = false,
        result = "Sélectionne tes photos favorites dans la galerie puis connecte ton imprimante Instax via l'app Fujifilm.",
        onDismiss = onDismiss,
        onAction = {}
    )
}

// ─── Menu Scan ────────────────────────────────────────────────────────────────

@Composable
fun MenuScanScreen(eventId: String, onDismiss: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    AIFeatureShell(
        emoji = "📋",
        title = "Menu Scan",
        subtitle = "L'IA scanne un menu et vérifie les allergies",
        buttonLabel = "Scanner un menu",
        isLoading = isLoading,
        result = result,
        onDismiss = onDismiss,
        onAction = {
            scope.launch {
                isLoading = true
                result = ""
                try {
                    // The request is built from literal arguments, an empty image string and an
                    // empty allergy list, rather than from anything on this screen.
                    val r = StoriesApi.menuScan(
                        imageBase64 = "",
                        allergies = emptyList()
                    )
                    result = r.message.ifEmpty { "Menu scanné ✓" }
                } catch (e: Exception) {
                    result = "Erreur : ${e.message?.take(80)}"
                }
                isLoading = false
            }
        }
    )
}

// ─── StoryKit ─────────────────────────────────────────────────────────────────

@Composable
fun StoryKitScreen(eventId: String, eventTitle: String, onDismiss: () -> Unit = {}) {
    // Same static pattern as InstaxPrintScreen. The "\n" in the result splits the fixed text into
    // two lines inside the card.
    AIFeatureShell(
        emoji = "🎬",
        title = "StoryKit",
        subtitle = "Crée une story visuelle de ton event",
        buttonLabel = "Créer la story",
        isLoading = false,
        result = "🎬 Sélectionne tes meilleurs moments dans la galerie.\nL'IA assemblera une story avec transitions et musique.",
        onDismiss = onDismiss,
        onAction = {}
    )
}

// ─── Souvenir Film ────────────────────────────────────────────────────────────

@Composable
fun SouvenirFilmScreen(eventId: String, eventTitle: String, onDismiss: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    AIFeatureShell(
        emoji = "🎥",
        title = "Film Souvenir",
        subtitle = "L'IA fait un film à partir de tes photos",
        buttonLabel = "Générer le film",
        isLoading = isLoading,
        result = result,
        onDismiss = onDismiss,
        onAction = {
            scope.launch {
                isLoading = true
                result = ""
                try {
                    // generateMovie takes no arguments, so the reply does not depend on eventId or
                    // eventTitle.
                    val r = StoriesApi.generateMovie()
                    result = r.message.ifEmpty { "Film généré ✓" }
                } catch (e: Exception) {
                    result = "Erreur : ${e.message?.take(80)}"
                }
                isLoading = false
            }
        }
    )
}

// ─── Style Transfer ───────────────────────────────────────────────────────────

@Composable
fun StyleTransferScreen(eventId: String, onDismiss: () -> Unit = {}) {
    // Reuses the shell's outer column settings (background, scroll, bottom padding) but not the
    // shell itself, because this screen needs a header row and an embedded panel instead of a
    // button and result card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: the title takes the remaining width through weight(1f), which pins the close
        // icon to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.style_transfer_titre),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // This icon replaces the shell's text close button and calls the same onDismiss. The
            // null content description leaves the icon without a spoken label.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, null, tint = Color.White.copy(alpha = 0.6f))
            }
        }
        // StyleTransferPanel gets no parameters, so eventId has no effect on what it shows.
        StyleTransferPanel()
    }
}

// ─── Live Broadcast ───────────────────────────────────────────────────────────

@Composable
fun LiveBroadcastScreen(eventId: String, onDismiss: () -> Unit = {}) {
    // Static panel like Instax and StoryKit: the fixed two-line text is always shown, and the
    // launch button has an empty action.
    AIFeatureShell(
        emoji = "📡",
        title = "Live",
        subtitle = "Diffuse ton événement en direct",
        buttonLabel = "Lancer le live",
        isLoading = false,
        result = "📡 Le live sera visible par tous les invités.\nIls pourront réagir en temps réel.",
        onDismiss = onDismiss,
        onAction = {}
    )
}
