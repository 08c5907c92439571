/*
 * Renders one composer bloc as a card of text fields whose keys come from champsDuBloc, with extra
 * invitation controls for the guests bloc. The card keeps no state: fields show instance.values
 * and every keystroke goes to onEdit. The invitation part only displays the flags and calls the
 * callback carried by InvitationBloc.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.model.PlanBlocCatalogue
import fr.fendaro.togezer.model.PlanBlocInstance
import fr.fendaro.togezer.model.PlanDraft
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerGold

/** Champs saisis par type de bloc (clé, libellé FR, libellé EN) ; les autres blocs prennent une note. */
private fun champsDuBloc(id: String): List<Triple<String, String, String>> = when (id) {
    "when" -> listOf(Triple("date", "Date (aaaa-mm-jj)", "Date (yyyy-mm-dd)"), Triple("time", "Heure (hh:mm)", "Time (hh:mm)"))
    "location" -> listOf(Triple("name", "Lieu", "Place"), Triple("address", "Adresse", "Address"))
    "destination" -> listOf(Triple("name", "Destination", "Destination"))
    "guests" -> emptyList()
    "cagnotte" -> listOf(Triple("targetAmount", "Objectif (€)", "Goal (€)"))
    else -> listOf(Triple("note", "Note", "Note"))
}

/**
 * Carte d'un bloc du composeur : son libellé, ses champs (chaque frappe passe par [onEdit]) et,
 * pour le bloc des invités, le bouton « inviter » décrit par [invitation].
 */
@Composable
fun PlanBlocCard(instance: PlanBlocInstance, onEdit: (String, String) -> Unit, isEN: Boolean, invitation: InvitationBloc, draft: PlanDraft) {
    // An id missing from the catalogue still renders, titled with the raw id and without the event
    // notice.
    val type = PlanBlocCatalogue.find(instance.id)
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(SurfaceDark).padding(12.dp)) {
        Text(type?.label(isEN) ?: instance.id, color = OnBackground, fontWeight = FontWeight.Bold)
        // Each field reads and writes its key in instance.values, and a missing key shows as
        // empty. The guests bloc has no fields, and unknown ids get a single note field.
        champsDuBloc(instance.id).forEach { (cle, fr, en) ->
            OutlinedTextField(
                value = instance.values[cle].orEmpty(), onValueChange = { onEdit(cle, it) },
                label = { Text(if (isEN) en else fr) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        }
        ReservationsBloc(instance.id, draft, isEN)
        // Only the guests bloc shows invitation state; it and the event notice below never appear
        // together.
        if (instance.id == "guests") {
            // Shown only while a band is set to be invited, and names that band.
            invitation.bandeAConvier?.let {
                Text(if (isEN) "Your band $it will be invited" else "Ta bande $it sera conviée", color = TogezerGold, fontSize = 12.sp)
            }
            if (invitation.bloquee) Text(
                if (isEN) "Add a title and a place first." else "Ajoute d'abord un titre et un lieu.", color = Error, fontSize = 12.sp,
            )
            if (invitation.echec) Text(stringResource(R.string.composer_invites_echec), color = Error, fontSize = 12.sp)
            // Disabled and showing an ellipsis while the invitation is being prepared, so
            // onInviter cannot be tapped twice from here.
            Button(onClick = invitation.onInviter, enabled = !invitation.preparation, modifier = Modifier.padding(top = 6.dp)) {
                Text(if (invitation.preparation) "…" else if (isEN) "Invite" else "Inviter")
            }
        } else if (type?.requiresEvent == true) {
            Text(if (isEN) "Available once the plan is saved." else "Disponible une fois le plan enregistré.", color = OnSurfaceMuted, fontSize = 12.sp)
        }
    }
}
