/*
 * Shows a join button when the user has no community; otherwise it shows the community name, a
 * switch for the community view and a leave button. Leaving runs in a coroutine and stores the
 * returned text as the error shown underneath. Joining opens JoinCommunityScreen in a dialog that
 * closes on either its back or its joined callback.
 */
package fr.fendaro.togezer.features.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.community.CommunityManager
import fr.fendaro.togezer.features.community.JoinCommunityScreen
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import kotlinx.coroutines.launch

/**
 * Réglages de la communauté : la rejoindre par son code (JoinCommunityScreen) ou, membre,
 * afficher ou masquer sa vue (vocabulaire, couleur) et la quitter.
 */
@Composable
internal fun CommunauteReglages() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var rejoindre by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    val communaute = CommunityManager.community
    // Both conditions are checked so the member branch can use communaute as non-null. A user
    // flagged as in a community but with no community object still sees the join button.
    if (!CommunityManager.isInCommunity || communaute == null) {
        OutlinedButton(onClick = { rejoindre = true }, modifier = Modifier.fillMaxWidth()) {
            Text("🏛️ " + stringResource(R.string.community_screens_rejoindre_une_communaute), color = OnBackground)
        }
    } else {
        Text("🏛️ ${communaute.name}", color = CommunityManager.accentColor())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.community_vue), color = OnBackground, modifier = Modifier.weight(1f))
            Switch(CommunityManager.showCommunityView, { CommunityManager.definirVueCommunaute(context, it) })
        }
        // Whatever leave returns replaces erreur, so a null or blank result clears any earlier
        // message.
        OutlinedButton(onClick = { scope.launch { erreur = CommunityManager.leave(context) } }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.community_quitter), color = Error)
        }
    }
    // Blank strings are hidden as well as null, so only non-empty messages appear.
    erreur?.takeIf { it.isNotBlank() }?.let { Text(it, color = Error) }
    if (rejoindre) {
        // usePlatformDefaultWidth = false lets the join screen take the full width instead of the
        // platform's usual dialog width.
        Dialog(onDismissRequest = { rejoindre = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            JoinCommunityScreen(onBack = { rejoindre = false }, onJoined = { rejoindre = false })
        }
    }
}
