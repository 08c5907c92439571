/*
 * Orders Firestore documents newest first by createdAt seconds; a missing or non-Timestamp
 * createdAt counts as 0, so such documents sort last.
 */
package fr.fendaro.togezer.features.social

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

internal class CDCDateComparator : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        val dateA = (a.get("createdAt") as? Timestamp)?.seconds ?: 0L
        val dateB = (b.get("createdAt") as? Timestamp)?.seconds ?: 0L
        return compareValues(dateB, dateA)
    }
}
