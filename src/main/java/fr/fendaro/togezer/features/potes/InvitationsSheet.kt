/*
 * Shows received invitations full screen: a Scaffold whose top bar has a close button calling
 * onDismiss, over a LazyColumn. The column shows either an empty-state item or the
 * pending-invitations section, then always a button calling onVoirActus. Which of the two appears
 * depends on the pending list and the visibility of the "cloche" banner, both read before the
 * layout is built.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground

/**
 * Écran de consultation des invitations reçues, qui réutilise
 * `InvitationsEnAttenteSection` et propose un lien vers les actus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvitationsSheet(
    onDismiss: () -> Unit,
    onVoirActus: () -> Unit,
) {
    // Read once so the emptiness test and InvitationsEnAttenteSection receive the same list.
    val invitationsEnAttente = invitationsEnAttente()
    // When this is true the section is shown even with zero pending invitations, so the banner
    // keeps the empty-state message hidden.
    val bandeauVisible = bandeauInvitationVisible("cloche")
    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$InvitationsSheetKt`.invitationsTitle,
                actions = {
                    TextButton(onClick = onDismiss, content = `ComposableSingletons$InvitationsSheetKt`.fermerLabel)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark,
                    titleContentColor = OnBackground
                )
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(BackgroundDark),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Le message vide n'apparaît que si aucune invitation n'attend et que le bandeau est masqué.
            if (invitationsEnAttente.isEmpty() && !bandeauVisible) {
                // The section is skipped only when the list is empty and the banner is hidden.
                item(content = `ComposableSingletons$InvitationsSheetKt`.aucuneInvitationLabel)
            } else {
                // Reached when at least one invitation waits or the banner is visible, so the
                // section may receive an empty list.
                item { InvitationsEnAttenteSection(invitationsEnAttente) }
            }
            // Added after the if/else, so the actus link is the last item in both branches.
            item {
                TextButton(onClick = onVoirActus, content = `ComposableSingletons$InvitationsSheetKt`.voirActusLabel)
            }
        }
    }
}
