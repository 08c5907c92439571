/*
 * Shows one shared flat read from a single Firestore document: its name, address, monthly
 * contribution, members, recurring charges and transactions, with buttons that open editing
 * sheets. One LaunchedEffect fetches the document and copies its fields into remembered Compose
 * state. The Scaffold shows a spinner until the first load ends, then a LazyColumn built from that
 * state. Each of the three sheets opens in a full-width Dialog and, when it closes itself,
 * increments reloadTrigger, which restarts the fetch. The composables and lambdas after the screen
 * render a single member, recurring charge or transaction, plus shared section headers and button
 * contents.
 */
package fr.fendaro.togezer.features.coloc

import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.stringResource
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.ai.TGZAIButton
import fr.fendaro.togezer.features.ai.TGZxIAService
import fr.fendaro.togezer.features.extra.AddColocExpenseSheet
import fr.fendaro.togezer.features.extra.RecurringExpenseEditorSheet
import fr.fendaro.togezer.features.extra.RemoveColocMemberSheet
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.theme.Error
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Add

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColocationDetailScreen(colocId: String, onDismiss: () -> Unit) {
    // Captured here so the toast, shown later from the AI button's coroutine, still has a context
    // after the click handler has returned.
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()
    val scope = rememberCoroutineScope()
    val dateFormat = remember { SimpleDateFormat("d MMM yyyy", Locale.FRANCE) }

    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // The MutableState object itself is kept, not just its value, because TransactionItemContent
    // takes the state holder. members below delegates to the same state, so any write through
    // members is seen by rows reading membersDelegate.value.
    val membersDelegate = remember { mutableStateOf<List<ColocMemberUI>>(emptyList()) }
    var members by membersDelegate
    var recurring by remember { mutableStateOf<List<RecurringExpenseUI>>(emptyList()) }
    var transactions by remember { mutableStateOf<List<ColocTransactionUI>>(emptyList()) }
    var monthlyTotal by remember { mutableDoubleStateOf(0.0) }
    // Starts true and is only ever set to false. A reload leaves it false, so the current list
    // stays on screen while the document is fetched again.
    var loading by remember { mutableStateOf(true) }
    var showAddExpenseSheet by remember { mutableStateOf(false) }
    var showRemoveSheet by remember { mutableStateOf(false) }
    var showRecurringSheet by remember { mutableStateOf(false) }
    // Its value carries no meaning. Each increment is a new key for the LaunchedEffect, which then
    // refetches the document.
    var reloadTrigger by remember { mutableIntStateOf(0) }

    // Keyed on colocId and reloadTrigger. When either changes, the running fetch is cancelled and
    // the block starts again from the top.
    LaunchedEffect(colocId, reloadTrigger) {
        try {
            // All data lives in this one document: members, recurring charges and transactions are
            // embedded arrays of maps, not subcollections. A missing document still yields a
            // snapshot, whose fields read as null and fall back to the defaults below.
            val snapshot = db.collection("colocations").document(colocId).get().await()
            // The scalar fields are written first. If a later list fails to parse, the new name,
            // address and total show alongside the previous lists.
            name = snapshot.getString("name") ?: ""
            address = snapshot.getString("address") ?: ""
            // getDouble converts any stored number, so an integer contribution such as 450 reads
            // as 450.0.
            monthlyTotal = snapshot.getDouble("monthlyContribution") ?: 0.0

            // The cast checks only that the field is a List, since element types are erased. An
            // element that is not a map fails inside the mapping lambda with a ClassCastException,
            // which the generic catch turns into loading = false.
            @Suppress("UNCHECKED_CAST")
            val rawMembers = snapshot.get("members") as? List<Map<String, Any>> ?: emptyList()
            // Missing or non-string keys become empty strings instead of dropping the entry, so
            // such entries still count toward the member total.
            members = rawMembers.map { m ->
                ColocMemberUI(
                    id = m["id"] as? String ?: "",
                    name = m["name"] as? String ?: "",
                    email = m["email"] as? String ?: ""
                )
            }

            @Suppress("UNCHECKED_CAST")
            val rawRecurring = snapshot.get("recurringExpenses") as? List<Map<String, Any>> ?: emptyList()
            // amount is read through Number because Firestore returns whole numbers as Long and
            // fractional ones as Double. A missing frequency defaults to monthly, which the row
            // renders with the per-month label.
            recurring = rawRecurring.map { e ->
                RecurringExpenseUI(
                    label = e["label"] as? String ?: "",
                    amount = (e["amount"] as? Number)?.toDouble() ?: 0.0,
                    frequency = e["frequency"] as? String ?: "monthly",
                    category = e["category"] as? String ?: ""
                )
            }

            @Suppress("UNCHECKED_CAST")
            val rawTx = snapshot.get("transactions") as? List<Map<String, Any>> ?: emptyList()
            // A transaction without a status counts as approved. date stays null when it is absent
            // or not a Timestamp, and the row then shows only the payer.
            transactions = rawTx.map { t ->
                ColocTransactionUI(
                    label = t["label"] as? String ?: "",
                    amount = (t["amount"] as? Number)?.toDouble() ?: 0.0,
                    type = t["type"] as? String ?: "",
                    paidBy = t["paidBy"] as? String ?: "",
                    date = t["date"] as? Timestamp,
                    status = t["status"] as? String ?: "approved"
                )
            }

            // Reached only after all three lists have parsed.
            loading = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is swallowed. The spinner goes away and whatever state was set
            // before the failure is shown; on a first load these are the empty defaults.
            loading = false
        }
    }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = { Text("🏡 $name", fontWeight = FontWeight.Bold, maxLines = 1) },
                actions = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        }
    ) { padding ->
        if (loading) {
            // Shown only until the first fetch ends, whether it succeeded or not.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = TogezerViolet)
            }
        } else {
            // Each item block below is one lazy row, and their order here is the on-screen order.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).background(BackgroundDark),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A blank or missing address skips the row entirely.
                if (address.isNotBlank()) {
                    item {
                        Text("📍 $address", color = OnSurfaceMuted, fontSize = 12.sp)
                    }
                }

                // The stored contribution is labelled as a per-flatmate amount. It is shown as
                // read and is not divided by the member count here.
                item {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = TogezerGold.copy(alpha = 0.1f)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("💰", fontSize = 20.sp)
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(stringResource(R.string.colocationdetail_contribution_mensuelle), color = OnBackground, fontSize = 13.sp)
                                Text(stringResource(R.string.per_flatmate), color = OnSurfaceMuted, fontSize = 10.sp)
                            }
                            // %.0f rounds to whole euros, so 412.6 shows as 413. It formats with
                            // the device's default locale.
                            Text(
                                "${String.format("%.0f", monthlyTotal)} €",
                                color = TogezerGold,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // This header is always shown, so a flat with no members reads COLOCATAIRES (0)
                // with no rows under it.
                item {
                    Text(
                        "COLOCATAIRES (${members.size})",
                        color = OnSurfaceMuted.copy(alpha = 0.4f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                // The list is read once into a local, so the item count and the row lambdas refer
                // to the same list even if members is reassigned. MemberItemContent receives that
                // list, and its result is called with the LazyItemScope and the index.
                val memberRows = members
                items(memberRows.size) { i -> MemberItemContent(memberRows)(this, i) }

                // The whole section, header included, is left out when there are no recurring
                // charges. The transactions section below follows the same rule.
                if (recurring.isNotEmpty()) {
                    item {
                        Text(
                            "CHARGES RECURRENTES",
                            color = OnSurfaceMuted.copy(alpha = 0.4f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    val recurringRows = recurring
                    items(recurringRows.size) { i -> RecurringItemContent(recurringRows)(this, i) }
                }

                item {
                    TGZAIButton(
                        stringResource(R.string.colocationdetail_analyser_les_depenses),
                        onClick = {
                            // Total of the shared expenses and the share of each flatmate
                            val total = transactions.sumOf { it.amount }
                            val share = if (members.isEmpty()) total else total / members.size
                            // The AI reads who paid what (the payer by name) and tells the
                            // imbalances and who pays whom; without an answer, the totals show.
                            // On the main thread, where the toast shows after the backend call.
                            scope.launch(Dispatchers.Main) {
                                // Payer ids are turned into member names the same way the
                                // transaction rows do, falling back to the raw paidBy. Every
                                // transaction is sent, whatever its type or status.
                                val analyse = TGZxIAService.analyzeColocExpenses(members.map { it.name }, transactions.map { t ->
                                    mapOf("label" to t.label, "amount" to t.amount, "paidBy" to (members.firstOrNull { it.id == t.paidBy }?.name ?: t.paidBy), "status" to t.status)
                                })
                                // A null analyse leaves texte null, which selects the fallback
                                // toast. Otherwise the summary, imbalances and suggestions are
                                // joined one per line after blank entries are dropped.
                                val texte = analyse?.let { (listOf(it.summary) + it.imbalances + it.suggestions).filter { l -> l.isNotBlank() }.joinToString("\n") }
                                // Fallback example: transactions of 120 and 60 with three members
                                // give a total of 180 and a share of 60, shown as 180 € / 60 €.
                                // With no members, the share equals the total.
                                Toast.makeText(context, texte ?: String.format("%.0f € / %.0f €", total, share), Toast.LENGTH_LONG).show()
                            }
                        }
                    )
                }

                if (transactions.isNotEmpty()) {
                    item {
                        Text(
                            "TRANSACTIONS",
                            color = OnSurfaceMuted.copy(alpha = 0.4f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    val transactionRows = transactions
                    // The state holder is passed instead of a list copy, so payer names resolve
                    // against the members current when the row composes.
                    items(transactionRows.size) { i -> TransactionItemContent(transactionRows, membersDelegate)(this, i) }
                }

                item { Spacer(Modifier.height(8.dp)) }
                // Only opens the sheet. AddColocExpenseSheet writes the expense, and the screen
                // refetches when that sheet dismisses itself.
                item {
                    Button(
                        onClick = { showAddExpenseSheet = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE67E22)),
                        content = addExpenseButtonContentLambda
                    )
                }
                item {
                    // The spacer and the button share one item, so this gap adds to the 12 dp
                    // spacing between items.
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { showRecurringSheet = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text(stringResource(R.string.colocationdetail_ajouter_une_depense_recurrente)) }
                }
                item {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { showRemoveSheet = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Error)
                    ) { Text(stringResource(R.string.colocationdetail_retirer_un_membre)) }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // Tapping outside or pressing back goes through onDismissRequest, which only hides the sheet
    // and does not bump reloadTrigger. A refetch happens only through the sheet's own onDismiss.
    if (showRemoveSheet) {
        // usePlatformDefaultWidth = false lets the sheet use the full window width instead of the
        // platform dialog width.
        Dialog(
            onDismissRequest = { showRemoveSheet = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // The sheet receives member names, not ids.
            RemoveColocMemberSheet(
                colocId = colocId,
                members = members.map { it.name },
                onDismiss = { showRemoveSheet = false; reloadTrigger++ }
            )
        }
    }

    if (showRecurringSheet) {
        Dialog(
            onDismissRequest = { showRecurringSheet = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // Gets only the flat id, not the recurring list already loaded here.
            RecurringExpenseEditorSheet(
                colocId = colocId,
                onDismiss = { showRecurringSheet = false; reloadTrigger++ }
            )
        }
    }

    if (showAddExpenseSheet) {
        Dialog(
            onDismissRequest = { showAddExpenseSheet = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // Each sheet bumps reloadTrigger on dismiss, so what it changed shows at once.
            AddColocExpenseSheet(
                colocId = colocId,
                onDismiss = {
                    showAddExpenseSheet = false
                    reloadTrigger++
                }
            )
        }
    }
}

// MARK: - Helper

private fun categoryEmoji(cat: String): String = when (cat.lowercase()) {
    "rent", "loyer" -> "🏠"
    "electricity", "electricite" -> "⚡"
    "water", "eau" -> "💧"
    "internet", "wifi" -> "📶"
    "assurance" -> "🛡️"
    else -> "💳"
}

// MARK: - Rows (inside the cards of MemberItemContent, RecurringItemContent, TransactionItemContent)

@Composable
internal fun MemberSurfaceContent(member: ColocMemberUI) {
    // Only the name is rendered. The id and email carried by ColocMemberUI are not shown.
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("👤", fontSize = 18.sp)
        Column {
            Text(member.name, style = androidx.compose.ui.text.TextStyle(fontSize = 13.sp, color = OnBackground))
        }
    }
}

@Composable
internal fun RecurringExpenseSurfaceContent(e: RecurringExpenseUI) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // categoryEmoji matches the category case-insensitively against English and French keys.
        // Any other or empty category gets the card emoji.
        Text(categoryEmoji(e.category), fontSize = 18.sp)
        Column(modifier = Modifier.weight(1f)) {
            Text(e.label, style = androidx.compose.ui.text.TextStyle(fontSize = 13.sp, color = OnBackground))
            // Only the exact string monthly picks the per-month label. Every other frequency,
            // including unknown values, shows the yearly label.
            Text((if (e.frequency == "monthly") stringResource(R.string.coloccharts_mois) else stringResource(R.string.coloc_recurring_yearly)), style = androidx.compose.ui.text.TextStyle(fontSize = 10.sp, color = OnSurfaceMuted))
        }
        Text(
            "${String.format("%.0f", e.amount)} €",
            style = androidx.compose.ui.text.TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, color = OnBackground)
        )
    }
}

/** A paidBy with no matching member id is shown as the raw paidBy string; the dot tells the status. */
@Composable
internal fun TransactionSurfaceContent(t: ColocTransactionUI, membersDelegate: androidx.compose.runtime.MutableState<List<ColocMemberUI>>, dotColor: Color) {
    // Show the payer's name when the id matches a flatmate
    val payer = membersDelegate.value.firstOrNull { it.id == t.paidBy }?.name ?: t.paidBy
    // A null date gives null here, and listOfNotNull below drops it, leaving only the payer. A new
    // formatter with French month names is created on each composition.
    val date = t.date?.let { SimpleDateFormat("d MMM yyyy", Locale.FRANCE).format(it.toDate()) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // An 8 dp circle in the caller's dotColor. This function does not derive the color from
        // the status itself.
        Box(Modifier.size(8.dp).background(dotColor, androidx.compose.foundation.shape.CircleShape))
        Column(modifier = Modifier.weight(1f)) {
            Text(t.label, color = OnBackground, fontSize = 13.sp)
            // Payer and date are joined with a middle dot. The payer is never null, so the line
            // always has at least that part.
            Text(listOfNotNull(payer, date).joinToString(" · "), color = OnSurfaceMuted, fontSize = 10.sp)
        }
        Text(
            "${String.format("%.0f", t.amount)} €",
            color = OnBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// ColocationDetailScreen  (Accueil détail)
// ─────────────────────────────────────────────────────────────────────────────

internal val closeIconLambda: @Composable () -> Unit =
        { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted) }

/**
 * Section header built from the recurring_expenses string resource, in the same muted style as the
 * screen's headers. Its LazyItemScope receiver lets it be passed directly as item content.
 */
internal val recurringExpensesTitleLambda: @Composable LazyItemScope.() -> Unit = {
    val recurringExpensesTitle = stringResource(R.string.recurring_expenses)
    Text(
            recurringExpensesTitle,
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
    )
}

/**
 * The same header style with the fixed text TRANSACTIONS.
 */
internal val transactionsTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
            "TRANSACTIONS",
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
    )
}

/**
 * Renders the add_expense_label string in the muted header style, as text rather than as a button.
 */
internal val addExpenseLabelLambda: @Composable LazyItemScope.() -> Unit = {
    val addExpenseLabel = stringResource(R.string.add_expense_label)
    Text(
            addExpenseLabel,
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
    )
}

/**
 * Used as the content of the add-expense Button: a white plus icon, an 8 dp gap, then a bold white
 * label. The icon has no contentDescription because the label beside it names the action.
 */
internal val addExpenseButtonContentLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, tint = Color.White)
    Spacer(Modifier.width(8.dp))
    Text(
            stringResource(R.string.add_expense),
            color = Color.White,
            fontWeight = FontWeight.Bold
    )
}

/**
 * Bold label whose RowScope receiver matches a Material button's content slot.
 */
internal val recurringExpensesButtonTextLambda: @Composable RowScope.() -> Unit = {
    val recurringButtonLabel = stringResource(R.string.colocationdetail_depenses_recurrentes)
    Text(recurringButtonLabel, fontWeight = FontWeight.Bold)
}

/**
 * Bold label for a member-removal button, taken from a string resource.
 */
internal val removeColocataireButtonTextLambda: @Composable RowScope.() -> Unit = {
    val removeColocataireLabel = stringResource(R.string.colocationdetail_retirer_un_colocataire)
    Text(removeColocataireLabel, fontWeight = FontWeight.Bold)
}

/**
 * A 16 dp vertical gap that can be used as a lazy item.
 */
internal val verticalSpacerLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
