package fr.fendaro.togezer.features.zen

// Maps a lazy list index to the content type of the item at that index
private fun <T> zenPlanItemTypeB(
    contentType: (T) -> Any?,
    items: List<T>
): ((Int) -> Any?) = { index: Int -> contentType(items[index]) }
