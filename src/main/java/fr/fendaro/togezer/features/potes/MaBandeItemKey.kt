package fr.fendaro.togezer.features.potes

/** Default content type for the "ma bande" list items: none. */
val MaBandeItemContentType: (BandeUI) -> Any? = { null }
