package fr.fendaro.togezer.features.extra2

import com.google.firebase.firestore.DocumentSnapshot

// Orders documents by their "date" timestamp, newest first (missing dates count as 0).
internal class LifeTimelineComparator : Comparator<DocumentSnapshot> {
    /**
     * Arguments are swapped so later seconds sort first; nanoseconds are ignored, so same-second
     * dates compare equal.
     */
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int =
        compareValues((b.getTimestamp("date")?.seconds ?: 0L), (a.getTimestamp("date")?.seconds ?: 0L))
}
