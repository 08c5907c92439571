package fr.fendaro.togezer.features.location

// Tri des contacts par nom, sans tenir compte de la casse
private class ContactNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Throws ClassCastException for anything that is not a TogezerContactItem. Ties between
        // names that differ only by case compare as equal.
        val na = (a as TogezerContactItem).name.lowercase()
        val nb = (b as TogezerContactItem).name.lowercase()
        return na.compareTo(nb)
    }
}
