/*
 * Renders a full-screen about page with a back bar, app name and version, a list of external links
 * and two action rows that close the page before handing control to the caller. The caller owns
 * visibility: every exit path, whether the back arrow or either action row, goes through
 * onDismiss, and the action rows then invoke their own callback. The link rows open their URL
 * through an implicit view intent instead of calling back.
 */
package fr.fendaro.togezer.features.extra

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.AccentEmerald
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutSheet(onDismiss: () -> Unit, onRefaireVisite: () -> Unit = {}, onAide: () -> Unit = {}) {
    // The context is read here, in composable scope, because the clickable lambdas below are not
    // composable and cannot read LocalContext themselves; they capture this value instead.
    val ctx = LocalContext.current
    // The Scaffold's inner padding is applied before verticalScroll and the 24dp padding after it,
    // so the top-bar inset stays fixed while the 24dp margin scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.about_title), color = OnBackground, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.Default.ArrowBack, stringResource(R.string.cd_back), tint = OnBackground) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        },
        containerColor = BackgroundDark
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(32.dp))
            Text("Togezer", color = OnBackground, fontSize = 32.sp, fontWeight = FontWeight.Black)
            // The version name and number are passed to the format string as fixed literals, not
            // read from the installed package, so the displayed values change only when these two
            // arguments are edited.
            Text(stringResource(R.string.about_version, "1.5.10", 26), color = OnSurfaceMuted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            // This tagline, the app name above and the footer below are literal strings, not
            // resources, so they appear in French whatever the device locale.
            Text("L'app qui connecte tes plans entre potes.", color = OnSurfaceMuted.copy(alpha = 0.7f), fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(32.dp))

            // Liens
            listOf(
                "🌐" to "Site web" to "https://appli.example",
                "📧" to "Contact" to "mailto:contact@appli.example",
                "📜" to "CGU" to "https://appli.example/cgu",
                "🔒" to "Confidentialité" to "https://appli.example/privacy"
            ).forEach { (emojiLabel, url) ->
                val (emoji, label) = emojiLabel
                // Each list entry nests two Pairs because infix to associates left: "🌐" to "Site
                // web" to url builds ((emoji, label), url). The forEach destructures that into
                // emojiLabel and url, and then emojiLabel into emoji and label.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
                        // ACTION_VIEW with a mailto: or https: Uri needs an app that handles it;
                        // if none is installed, the tap does nothing.
                        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                    },
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White.copy(alpha = 0.04f)
                ) {
                    Row(modifier = Modifier.padding(14.dp)) {
                        // Emoji décoratif, ignoré par l'accessibilité
                        Text(emoji, fontSize = 16.sp, modifier = Modifier.clearAndSetSemantics {})
                        Spacer(Modifier.width(10.dp))
                        // The label's weight of 1f takes the remaining width, which pushes the
                        // open-in-new icon to the row's trailing edge.
                        Text(label, color = OnBackground, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // Because the emoji is cleared from semantics, a screen reader hears only
                        // the label and this "Ouvrir" description for each link row.
                        Icon(Icons.Default.OpenInNew, "Ouvrir", tint = OnSurfaceMuted.copy(alpha = 0.3f), modifier = Modifier.size(16.dp))
                    }
                }
            }

            // Refaire la visite guidée
            Spacer(Modifier.height(20.dp))
            // This row also exposes the tour from the about page. The row is clickable as a whole,
            // so the icons and text inside are not separate touch targets.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable {
                    onDismiss()
                    // onDismiss runs first, then the tour callback. With the default empty lambda,
                    // a tap only closes the page.
                    onRefaireVisite()
                },
                shape = RoundedCornerShape(14.dp),
                color = Color.White.copy(alpha = 0.1f)
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The description is null because the text in the same row already names the
                    // action, so the icon adds nothing for accessibility.
                    Icon(Icons.Default.Visibility, contentDescription = null, tint = AccentEmerald, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.about_restart_tour), color = OnBackground, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = OnSurfaceMuted.copy(alpha = 0.3f))
                }
            }

            // Aide
            Spacer(Modifier.height(8.dp))
            // The violet tint and bold label set this help row apart from the neutral tour row
            // above, while it reuses the same padding, icon size and arrow layout.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable {
                    onDismiss()
                    // The call order matches the tour row: the page is dismissed before onAide
                    // runs, and the default no-op leaves dismissal as the only effect.
                    onAide()
                },
                shape = RoundedCornerShape(14.dp),
                color = TogezerViolet.copy(alpha = 0.25f)
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // As in the tour row, the leading icon has no description, so only the label
                    // text is read aloud for this row.
                    Icon(Icons.Default.PlayCircle, contentDescription = null, tint = TogezerPink, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.about_see_app), color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = OnSurfaceMuted.copy(alpha = 0.3f))
                }
            }

            Spacer(Modifier.weight(1f))
            Text("Made with ❤️ in France", color = OnSurfaceMuted.copy(alpha = 0.3f), fontSize = 11.sp)
        }
    }
}
