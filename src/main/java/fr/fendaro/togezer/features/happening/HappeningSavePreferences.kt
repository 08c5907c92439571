/*
 * Copies six preference states into the signed-in user's document in the users collection, then
 * calls onDismiss.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

internal fun savePreferences(
    onDismiss: () -> Unit,
    enabled: MutableState<Boolean>,
    selectedCategories: MutableState<Set<String>>,
    customInterests: MutableState<String>,
    notify: MutableState<Boolean>,
    shareWithNetwork: MutableState<Boolean>,
    inviteNetwork: MutableState<Boolean>
) {
        // With no signed-in user it returns at once, so nothing is written and onDismiss is not
        // called.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // update changes only the listed fields and fails if the document is absent; its task is
        // not awaited, so onDismiss runs before the write finishes.
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .update(
                mapOf(
                    "happeningsEnabled" to enabled.value,
                    "happeningsCategories" to selectedCategories.value.toList(),
                    "happeningsCustomInterests" to customInterests.value,
                    "happeningsNotify" to notify.value,
                    "happeningsShareWithNetwork" to shareWithNetwork.value,
                    "happeningsInviteNetwork" to inviteNetwork.value
                )
            )
        onDismiss()
}
