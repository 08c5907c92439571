package fr.fendaro.togezer.features.messaging

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.ui.theme.TogezerMint

import kotlinx.coroutines.tasks.await

private val AccentViolet = TogezerMint

// ── Envoi du message ──────────────────────────────────────────────────
private suspend fun sendQuickMessage(dest: QuickMessageDest, text: String) {
    val db   = FirebaseFirestore.getInstance()
    // Nothing is written when no user is signed in; the call returns silently.
    val uid  = FirebaseAuth.getInstance().currentUser?.uid ?: return
    // Falls back to "Un ami" when the account has no display name.
    var name = FirebaseAuth.getInstance().currentUser?.displayName ?: "Un ami"


    when (dest) {
        is QuickMessageDest.Contact -> {
            // Contact messages go to the recipient's own inbox subcollection, keyed by their uid,
            // and start unread.
            db.collection("inboxMessages")
                .document(dest.uid)
                .collection("messages")
                .add(
                    mapOf(
                        "fromUID"   to uid,
                        "fromName"  to name,
                        "type"      to "general",
                        "content"   to text,
                        "urgent"    to true,
                        "read"      to false,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                ).await()
        }
        is QuickMessageDest.Band -> {
            // Band messages go to one shared collection tagged with bandId, with no per-reader
            // read flag.
            db.collection("broadcastMessages")
                .add(
                    mapOf(
                        "fromUID"   to uid,
                        "fromName"  to name,
                        "bandId"  to dest.groupId,
                        "content"   to text,
                        "urgent"    to true,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                ).await()
        }
    }
}
