/*
 * Value record for one shop item; stock is nullable, disponible a separate flag.
 */
package fr.fendaro.togezer.features.shop

data class Article(
    val id: String, val nom: String, val description: String, val prix: Int, val emoji: String, val stock: Int?, val disponible: Boolean
)
