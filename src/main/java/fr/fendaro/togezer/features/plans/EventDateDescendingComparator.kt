package fr.fendaro.togezer.features.plans

/**
 * Trie les splits du plus récent au plus ancien selon `eventDate`.
 */
internal class EventDateDescendingComparator : Comparator<SplitRecord> {
    /**
     * Arguments are swapped (b before a) so later dates come first; nulls sort last.
     */
    override fun compare(a: SplitRecord, b: SplitRecord): Int = compareValues(b.eventDate, a.eventDate)
}
