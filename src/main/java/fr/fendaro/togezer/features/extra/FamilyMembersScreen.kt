package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.features.ai.TGZxIAService
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private fun famille(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid).collection("famille")

/**
 * « Ma famille » : les membres de la famille (users/{uid}/famille), chacun avec son rôle. Le rôle
 * proposé pour un prénom, tant qu'aucun n'est choisi, vient de TGZxIAService.suggestFamilyRole ; la liste des rôles le change.
 */
@Composable
fun FamilyMembersScreen(onDismiss: () -> Unit) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val scope = rememberCoroutineScope()
    var membres by remember { mutableStateOf<List<FamilyMemberUI>>(emptyList()) }
    var prenom by remember { mutableStateOf("") }
    val selectedRole = remember { mutableStateOf<FamilyRole?>(null) }
    suspend fun recharger() {
        membres = famille(uid).get().await().documents.map { d ->
            FamilyMemberUI(d.id, d.getString("name") ?: "", FamilyRole.entries.firstOrNull { it.name == d.getString("role") } ?: FamilyRole.ADULT)
        }
    }
    LaunchedEffect(uid) { recharger() }
    LaunchedEffect(prenom) {
        if (prenom.isBlank() || selectedRole.value != null) return@LaunchedEffect
        delay(500)
        val propose = TGZxIAService.suggestFamilyRole(prenom.trim())?.role
        FamilyRole.entries.firstOrNull { it.name.equals(propose, ignoreCase = true) }?.let { if (selectedRole.value == null) selectedRole.value = it }
    }
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ComposableSingletonsTier3Batch2.maFamilleTitle() }
            IconButton(onClick = onDismiss, content = ComposableSingletonsTier3Batch2.closeIcon)
        }
        LazyColumn(Modifier.weight(1f)) {
            if (membres.isEmpty()) item(content = ComposableSingletonsTier3Batch2.ajouteLesMembresLabel)
            items(membres, key = { it.id }) { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${m.role.emoji} ${m.name} · ${m.role.label}", color = OnBackground, modifier = Modifier.weight(1f))
                    IconButton(onClick = { scope.launch { famille(uid).document(m.id).delete().await(); recharger() } },
                        content = ComposableSingletonsTier3Batch2.deleteIcon)
                }
            }
            item(content = ComposableSingletonsTier3Batch2.bottomSpacerContent)
            item {
                OutlinedTextField(prenom, { prenom = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = ComposableSingletonsTier3Batch2.prenomPlaceholder)
            }
            items(FamilyRole.entries.size) { FamilyRoleItem(FamilyRole.entries, it, selectedRole) }
            item {
                Button(onClick = {
                    val role = selectedRole.value ?: return@Button
                    scope.launch {
                        famille(uid).add(mapOf("name" to prenom.trim(), "role" to role.name)).await()
                        prenom = ""; selectedRole.value = null
                        recharger()
                    }
                }, enabled = prenom.isNotBlank() && selectedRole.value != null, content = ComposableSingletonsTier3Batch2.ajouterUnMembreLabel)
            }
        }
    }
}

/** Le contenu d'une tuile de rôle : son emoji et son libellé, en gras quand il est choisi. */
@Composable
internal fun RoleSurfaceContent(role: FamilyRole, isSelected: Boolean) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(role.emoji)
        Spacer(Modifier.width(8.dp))
        Text(role.label, color = OnBackground, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
    }
}
