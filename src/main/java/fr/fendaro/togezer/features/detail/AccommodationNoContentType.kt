package fr.fendaro.togezer.features.detail

// Default content type: the same (null) for every item.
@Suppress("UNUSED_PARAMETER")
private fun noContentType(item: String): Any? = null
