/*
 * Shows a modal sign-up prompt to guests, driven by a shared GuestGateController. A caller sets
 * the controller's visibleReason, and optionally pendingAction, to open the sheet, and
 * GuestGateHost reads both fields during composition. The sheet closes in one of three ways:
 * dismissing it, choosing the guest path, or choosing sign-up. Each way clears both fields, but
 * only sign-up first passes pendingAction to AuthManager before calling requestSignup.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * remember returns the same controller on every recomposition, so the caller and the host share
 * one instance, but a new one is created if this call leaves the composition.
 */
@Composable
fun rememberGuestGate(): GuestGateController = remember { GuestGateController() }

/**
 * Feuille modale « soft gate » affichée en mode invité quand l'utilisateur
 * tente une action qui demande un compte. Rien n'est affiché tant que le
 * contrôleur n'a pas de raison visible.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestGateHost(controller: GuestGateController) {
    // With a null reason the sheet is not composed at all, so hiding it means setting
    // visibleReason back to null.
    val reason = controller.visibleReason ?: return
    // The context resolves the reason's localized title and subtitle and is passed to
    // AuthManager.requestSignup.
    val ctx = LocalContext.current

    // Dismissing also clears pendingAction so a stale action cannot be forwarded by a later
    // sign-up from another gate.
    ModalBottomSheet(
        onDismissRequest = {
            controller.visibleReason = null
            controller.pendingAction = null
        },
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color(0xFF090E27),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(reason.emoji, fontSize = 56.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                reason.title(ctx),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                reason.subtitle(ctx),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // pendingAction must be read before it is nulled; reversing those two steps would hand
            // null to AuthManager.
            Button(
                onClick = {
                    // On transmet l'action en attente puis on cache la sheet
                    // avant de lancer l'inscription.
                    AuthManager.setPendingGuestAction(controller.pendingAction)
                    controller.pendingAction = null
                    controller.visibleReason = null
                    AuthManager.requestSignup(ctx)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TogezerMint,
                    contentColor = Color.Black,
                ),
            ) {
                Text(stringResource(R.string.guest_gate_creer_mon_compte), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // The guest path matches onDismissRequest, so the blocked action is dropped rather
            // than kept for later.
            TextButton(
                onClick = {
                    controller.visibleReason = null
                    controller.pendingAction = null
                },
            ) {
                Text(
                    stringResource(R.string.guest_chemin_invite),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
