package fr.fendaro.togezer.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.TogezerNight
import java.util.Date

/** A direct message received; the hub's Messages tab lists the newest ones. */
data class MessageEntry(
    val id: String,
    val senderName: String,
    val text: String,
    val createdAt: Date,
)

@Composable
private fun LigneHub(emoji: String, titre: String, detail: String, couleur: Color, selected: Boolean, onTap: () -> Unit, tag: String) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) couleur.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.04f), RoundedCornerShape(14.dp))
            .clickable(onClick = onTap).padding(12.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 22.sp, modifier = Modifier.padding(end = 10.dp))
        Column(Modifier.weight(1f)) {
            Text(titre, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            if (detail.isNotBlank()) Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
    }
}

@Composable
fun CDCRow(e: CDCEntry, selected: Boolean, onTap: () -> Unit) =
    LigneHub("❤️", e.title, listOf(e.address, e.authorName, if (e.sharedCount > 0) "👥 ${e.sharedCount}" else "").filter { it.isNotBlank() }.joinToString(" · "),
        SocialTab.Cdc.color, selected, onTap, "SocialHub.row.${e.id}")

@Composable
fun GroupRow(group: GroupEntry, isSelected: Boolean, onSelect: () -> Unit) =
    LigneHub(group.emoji.ifBlank { "👥" }, group.name, "${group.memberCount} membres", SocialTab.Groups.color, isSelected, onSelect, "SocialHub.row.${group.id}")

@Composable
fun MessageRow(message: MessageEntry, isSelected: Boolean, onSelect: () -> Unit) =
    LigneHub("💬", message.senderName, message.text, SocialTab.Messages.color, isSelected, onSelect, "SocialHub.row.${message.id}")

@Composable
fun ActivityRow(a: ActivityEntry, selected: Boolean, onTap: () -> Unit) =
    LigneHub(a.emoji, a.title, listOf(a.subtitle, a.dateFormatted).filter { it.isNotBlank() }.joinToString(" · "),
        SocialTab.Activity.color, selected, onTap, "SocialHub.row.${a.id}")

private fun Any?.enDate(): Date = (this as? Timestamp)?.toDate() ?: Date(0)

/** My social hub: coups de cœur, bands, messages and activity by tab; "🏆 Défis" opens the challenges. */
@Composable
fun SocialHubScreen(onDismiss: () -> Unit) {
    val db = FirebaseFirestore.getInstance()
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val tab = remember { mutableStateOf(SocialTab.Cdc) }
    val defis = remember { mutableStateOf(false) }
    val cdcs = remember { mutableStateOf<List<CDCEntry>>(emptyList()) }
    val groups = remember { mutableStateOf<List<GroupEntry>>(emptyList()) }
    val messages = remember { mutableStateOf<List<MessageEntry>>(emptyList()) }
    val activity = remember { mutableStateOf<List<ActivityEntry>>(emptyList()) }
    val cdcChoisi = remember { mutableStateOf<CDCEntry?>(null) }
    val groupeChoisi = remember { mutableStateOf<GroupEntry?>(null) }
    val messageChoisi = remember { mutableStateOf<MessageEntry?>(null) }
    val activiteChoisie = remember { mutableStateOf<ActivityEntry?>(null) }

    LaunchedEffect(tab.value, uid) {
        if (uid.isEmpty()) return@LaunchedEffect
        runCatching {
            when (tab.value) {
                SocialTab.Cdc -> cdcs.value = cdcListDocs(db, uid).map { d ->
                    CDCEntry(d.id, d.getString("title") ?: "", d.getString("address") ?: "", d.getString("authorName") ?: "",
                        (d.get("audienceUIDs") as? List<*>)?.size ?: 0, d.get("createdAt").enDate())
                }
                SocialTab.Groups -> groups.value = fetchGroups(db, uid).documents.map { d ->
                    GroupEntry(d.id, d.getString("name") ?: "", d.getString("emoji") ?: "", (d.get("memberUIDs") as? List<*>)?.size ?: 0)
                }
                SocialTab.Messages -> messages.value = fetchMessages(db, uid).documents.map { d ->
                    MessageEntry(d.id, d.getString("senderName") ?: "", d.getString("text") ?: "", d.get("createdAt").enDate())
                }
                SocialTab.Activity -> activity.value = activityListDocs(uid).map { d ->
                    ActivityEntry(d.id, d.getString("emoji") ?: "📅", d.getString("title") ?: "", d.getString("placeName") ?: "",
                        d.get("createdAt").enDate(), ActivityEntry.Kind.NewEvent)
                }.sortedByDescending { it.date }
            }
        }
    }

    if (defis.value) { DefisScreen { defis.value = false }; return }

    LazyColumn(Modifier.fillMaxSize().background(TogezerNight).testTag("SocialHub.liste"), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer", tint = Color.White) }
                Text("🌐 Mon réseau", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                TextButton(onClick = { defis.value = true }, modifier = Modifier.testTag("SocialHub.btn.defis")) { Text("🏆 Défis") }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(SocialTab.entries) { t ->
                    FilterChip(tab.value == t, { tab.value = t }, label = { Text(t.label) }, modifier = Modifier.testTag("SocialHub.tab.${t.name}"),
                        leadingIcon = { Icon(t.icon, null, tint = t.color) })
                }
            }
        }
        when (tab.value) {
            SocialTab.Cdc -> {
                val l = cdcs.value
                val rang = CDCListItemContent(l, cdcChoisi.value) { cdcChoisi.value = it }
                items(l.size, key = CDCListItemKey({ it.id }, l), contentType = CDCListItemContentType(CDCListNullContentType, l)) { rang(this, it) }
            }
            SocialTab.Groups -> {
                val l = groups.value
                val rang = GroupListItem(l, groupeChoisi.value) { groupeChoisi.value = it }
                items(l.size, key = GroupListKeyLookup({ it.id }, l), contentType = GroupListTypeLookup(GroupListNoType, l)) { rang.Item(this, it) }
            }
            SocialTab.Messages -> {
                val l = messages.value
                val rang = MessageListItem(l, messageChoisi.value) { messageChoisi.value = it }
                items(l.size, key = MessageListKeyLookup({ it.id }, l), contentType = MessageListTypeLookup(MessageListNoType, l)) { rang.Item(this, it) }
            }
            SocialTab.Activity -> {
                val l = activity.value
                val rang = ActivityListItemContent(l, activiteChoisie.value) { activiteChoisie.value = it }
                items(l.size, key = ActivityListItemKey({ it.id }, l), contentType = ActivityListItemContentType(ActivityListNullContentType, l)) { rang(this, it) }
            }
        }
    }
}
