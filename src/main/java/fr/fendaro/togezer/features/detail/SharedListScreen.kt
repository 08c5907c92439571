/*
 * Shows a collaborative checklist for one event: a text field with an add button at the top, then
 * the event's items split into a pending section and a done section, with a placeholder when the
 * list is empty. Items come from SharedListService.itemsFlow(eventId), collected as Compose state,
 * so each emission rebuilds both sections. Adding runs SharedListService.addItem in a coroutine
 * from the screen's remembered scope, and that same scope is handed to each row. ListItemRow draws
 * one item and leaves toggling and deletion to the callbacks it is given.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Shared List screen component.
 * Collaborative checklist — everyone can add, toggle, and delete items.
 */
@Composable
fun SharedListScreen(
    eventId: String,
    eventTitle: String,
    onDismiss: () -> Unit,
) {
    // Starts from an empty list, so until the flow first emits, both sections stay hidden and the
    // empty label shows.
    val items by SharedListService.itemsFlow(eventId).collectAsState(initial = emptyList())
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // is why the add handler rethrows CancellationException instead of treating it as a failure.
    val scope = rememberCoroutineScope()
    // The draft survives recomposition but, being held with remember rather than rememberSaveable,
    // not a configuration change.
    var newText by remember { mutableStateOf("") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("\uD83D\uDCCB Liste commune", fontWeight = FontWeight.Bold)
                        Text(eventTitle, color = OnSurfaceMuted, fontSize = 11.sp)
                    }
                },
                actions = {
                    IconButton(onClick = onDismiss, content = `ComposableSingletons$SharedListScreenKt`.closeIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark,
                    titleContentColor = OnBackground,
                ),
            )
        },
        containerColor = BackgroundDark,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(BackgroundDark)) {
            // Add item
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(Modifier.weight(1f), shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.06f)) {
                    TextField(
                        value = newText, onValueChange = { newText = it }, modifier = Modifier.fillMaxWidth(),
                        placeholder = `ComposableSingletons$SharedListScreenKt`.ajouterUnElementPlaceholder,
                        singleLine = true,
                        colors = TextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground,
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, cursorColor = TogezerViolet,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
                    )
                }
                Spacer(Modifier.width(8.dp))
                // A blank draft does nothing. Otherwise the text is copied and the field is
                // cleared at once, before the launched coroutine runs. If addItem throws, the copy
                // is restored only when the field is still empty. For example, after submitting
                // "Pain", a failure puts "Pain" back, unless the user has already typed "Lait",
                // which is then kept.
                IconButton(onClick = { if (newText.isNotBlank()) { val texte = newText; scope.launch { try { SharedListService.addItem(eventId, texte) } catch (e: CancellationException) { throw e } catch (e: Exception) { if (newText.isEmpty()) newText = texte } }; newText = "" } },
                    content = `ComposableSingletons$SharedListScreenKt`.addIcon)
            }

            // Items list
            val todoItems = items.filter { !it.isDone }
            // Both filters keep the flow's order, so each section lists items as the service emits
            // them. An item changes section only when a new emission changes its isDone.
            val doneItems = items.filter { it.isDone }

            LazyColumn(contentPadding = PaddingValues(16.dp, 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // To do
                if (todoItems.isNotEmpty()) {
                    // The header shows the section size, so three pending items give a count of 3.
                    // It is left out when the section has no items.
                    item { Text("À FAIRE (${todoItems.size})", fontSize = 10.sp, fontWeight = FontWeight.Black, color = OnSurfaceMuted.copy(alpha = 0.4f)) }
                }
                // Each row (SharedListItemContent) captures its item, so toggle and delete act on the
                // item as it was at composition time, not on the row's position.
                items(todoItems.size) { SharedListItemContent(it, todoItems, scope, eventId) }

                // Done
                if (doneItems.isNotEmpty()) {
                    item { Text("FAIT (${doneItems.size})", fontSize = 10.sp, fontWeight = FontWeight.Black, color = OnSurfaceMuted.copy(alpha = 0.4f), modifier = Modifier.padding(top = 8.dp)) }
                }
                // items(count) passes an index into doneItems, not into items, so the row gets
                // that index together with the list it indexes.
                items(doneItems.size) { SharedListItemContent(it, doneItems, scope, eventId) }

                // Empty
                if (items.isEmpty()) item(content = `ComposableSingletons$SharedListScreenKt`.listeVideLabel)
            }
        }
    }
}

/**
 * Renders one item. Tapping the row or its checkbox calls onToggle and ignores the checkbox's new
 * value, so the caller decides the resulting state. Deletion happens only through the trailing
 * icon button.
 */
@Composable
internal fun ListItemRow(item: SharedListItem, onToggle: () -> Unit, onDelete: () -> Unit) {
    Surface(shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.04f)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = { onToggle() }).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = item.isDone, onCheckedChange = { onToggle() },
                colors = CheckboxDefaults.colors(checkedColor = TogezerMint, uncheckedColor = OnSurfaceMuted.copy(alpha = 0.3f)))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // Done items are dimmed and struck through, while pending ones use the normal
                // foreground color.
                Text(item.text, fontSize = 14.sp, color = if (item.isDone) OnSurfaceMuted.copy(alpha = 0.4f) else OnBackground,
                    textDecoration = if (item.isDone) TextDecoration.LineThrough else TextDecoration.None)
                // Shows addedBy exactly as given, with no fallback when it is empty.
                Text("par ${item.addedBy}", fontSize = 10.sp, color = OnSurfaceMuted.copy(alpha = 0.3f))
            }
            IconButton(onClick = onDelete, Modifier.size(24.dp), content = `ComposableSingletons$SharedListScreenKt`.deleteIcon)
        }
    }
}
