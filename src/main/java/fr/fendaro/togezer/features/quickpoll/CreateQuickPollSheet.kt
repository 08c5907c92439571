/*
 * Collects a poll question, two to six option fields and an optional target band in local Compose
 * state, then sends them in one call from a coroutine tied to the sheet's composition. Options are
 * kept as typed, blanks included, and are trimmed and filtered only when counted or sent, so the
 * button's rule and the payload always agree. The sending flag blocks a second tap while a call is
 * in flight. A null id from the service keeps the sheet open with an error line, and any other id
 * closes it.
 */
package fr.fendaro.togezer.features.quickpoll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.features.extra.jalon
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch

/**
 * Feuille « Sondage rapide » ouverte depuis les actus : une question, de 2 à 6 options, et la
 * bande visée s'il y en a une ([bandes] : id → nom). « Lancer » appelle [QuickPollService.createPoll]
 * et ferme la feuille quand le sondage est enregistré.
 */
@Composable
fun CreateQuickPollSheet(bandes: List<Pair<String, String>>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var titre by remember { mutableStateOf("") }
    var options by remember { mutableStateOf(listOf("", "")) }
    var bande by remember { mutableStateOf<Pair<String, String>?>(null) }
    var envoi by remember { mutableStateOf(false) }
    var echec by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the raw fields. For example, ["Pizza ", "  ",
    // "Sushi"] gives ["Pizza", "Sushi"]: two filled options, which is enough to enable the button
    // even with a blank field left in between.
    val remplies = options.map { it.trim() }.filter { it.isNotEmpty() }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("QuickPoll.sheet")) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f)) { ComposableSingletonsQuickPoll.sondageRapideTitle() }
                    IconButton(onClick = onDismiss, content = ComposableSingletonsQuickPoll.closeIcon)
                }
            }
            item {
                OutlinedTextField(titre, { titre = it }, Modifier.fillMaxWidth().testTag("QuickPoll.field.titre"),
                    placeholder = { Text("Ta question") }, singleLine = true)
            }
            // Rows are keyed by position, so deleting row 1 of three moves the third text up into
            // row 1.
            items(options.size) { i ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Builds a fresh list with slot i replaced, because the read-only list cannot
                    // be changed in place and the state only sees a new value assigned to it.
                    OutlinedTextField(options[i], { v -> options = options.toMutableList().also { it[i] = v } },
                        Modifier.weight(1f).padding(top = 6.dp).testTag("QuickPoll.field.option.$i"),
                        placeholder = { Text("Option ${i + 1}") }, singleLine = true)
                    // Deux options au moins restent.
                    if (options.size > 2) IconButton(onClick = { options = options.filterIndexed { j, _ -> j != i } },
                        content = ComposableSingletonsQuickPoll.deleteIcon)
                }
            }
            // The add button disappears once six fields exist, and removal stops at two, so the
            // field count stays between 2 and 6.
            if (options.size < 6) item {
                TextButton(onClick = { options = options + "" }) { Text("+ Ajouter une option", color = TogezerMint) }
            }
            // The band row is left out when no bands are given. Tapping the selected chip again
            // clears it, so the poll goes out with no band id or name.
            if (bandes.isNotEmpty()) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(bandes) { b ->
                        FilterChip(selected = bande == b, onClick = { bande = if (bande == b) null else b }, label = { Text(b.second) })
                    }
                }
            }
            // Set only after a failed call and not cleared by a later attempt, so the message
            // stays until the sheet closes.
            if (echec) item { Text("Sondage non enregistré, réessaie.") }
            item {
                Button(
                    onClick = {
                        envoi = true
                        scope.launch {
                            // The title is trimmed, the emoji is fixed and only filled options are
                            // sent. The band id and name come from the same chip, so both are null
                            // or both are set.
                            val id = QuickPollService.createPoll(titre.trim(), "🗳️", remplies, bande?.first, bande?.second)
                            envoi = false
                            // ctx was read during composition because composition locals cannot be
                            // read inside the coroutine. The dismiss only follows a non-null id.
                            if (id != null) { ctx.jalon { triggerFirstPoll() }; onDismiss() } else echec = true
                        }
                    },
                    enabled = !envoi && titre.isNotBlank() && remplies.size >= 2,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("QuickPoll.btn.lancer"),
                ) { Text("Lancer le sondage") }
            }
            item(content = ComposableSingletonsQuickPoll.spacerItem)
        }
    }
}
