package fr.fendaro.togezer.features.zen

// Maps a lazy list index to the key of the item at that index
private fun <T> zenPlanItemKeyB(
    key: (T) -> Any,
    items: List<T>
): ((Int) -> Any) = { index: Int -> key(items[index]) }
