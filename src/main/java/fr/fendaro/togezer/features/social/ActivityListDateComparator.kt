/*
 * Orders Firestore documents newest first by the whole seconds of their createdAt timestamp.
 */
package fr.fendaro.togezer.features.social

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

private class ActivityListDateComparator : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int =
        compareValues((b.get("createdAt") as Timestamp).seconds, (a.get("createdAt") as Timestamp).seconds)
}
